/*
 * Buffers messages arriving from a socket in a first-in, first-out linked list of QueueEntry
 * nodes, filled by its own thread. After start(), run() decodes each message with Message.read and
 * appends it through put(). Consumers call waitformessage() to block until something is queued or
 * the queue is closed, then call get() to take the oldest entry. The phore lock carries the
 * wakeups between the reader thread, the waiters and close().
 */
package cchat.common;

import cchat.common.message.Message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;

/**
 * the input queue buffers all messages coming from the socket.
 */

public class InputQueue extends Observable implements Runnable {
    DataInputStream input;

    QueueEntry first, last;

    public boolean open = true;

    private Object phore = new Object();

    private Thread thisThread = new Thread(this);

    public InputQueue() {
    }

    /**
     * Marks the queue closed and wakes any thread in waitformessage(); from then on get() returns
     * null.
     */
    public void close() {
        open = false;
        synchronized (phore) {
            phore.notifyAll();
        }
    }

    public void start() {
        thisThread.start();
    }

    public InputQueue(Socket source, Observer listener) throws IOException {
        this();
        addObserver(listener);
        input = new DataInputStream(source.getInputStream());
    }

    public void waitformessage() {
        try {
            synchronized (phore) {
                // The loop checks again after every wakeup, because notifyAll from put() or
                // close() wakes all waiters; an interrupt simply ends the wait.
                while (first == null && open)
                    phore.wait();
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Takes the head of the list; when that empties the list, last is reset too, so the next put()
     * starts a new chain.
     */
    public synchronized Message get() {
        Message val;

        if (!open)
            return null;

        if (first == null) {
            // programming error
            System.err.println("InputQueue: get() called on empty queue");
            return null;
        }

        val = first.value;
        first = first.next;

        if (first == null)
            last = null;
        return val;
    }

    public synchronized void put(Message val) {
        QueueEntry e = new QueueEntry(val);

        if (last == null)
            first = e;
        else
            last.next = e;

        last = e;

        synchronized (phore) {
            phore.notifyAll();
        }
    }

    public void run() {
        try {
            while (open) {
                put(Message.read(input));
            }
        } catch (EOFException e) {
        } catch (IOException e) {
        } catch (Exception e) {
            System.err.println("InputQueue: exception " + e);
        }
        // Observers hear only when reading stopped while the queue was still open, such as at end
        // of stream or on a decode error, not after a local close(); they get no argument.
        if (open) {
            setChanged();
            notifyObservers();
        }
    }
}
