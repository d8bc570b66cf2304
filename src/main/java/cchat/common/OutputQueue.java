/*
 * Queues outgoing messages and writes them to a socket from its own thread, in the order put()
 * received them. put() appends to the linked list and signals phore; run() writes each queued
 * message with Message.write and waits on phore when the list is empty. close() stops new messages
 * but lets run() drain what is already queued before it flushes and closes both the stream and the
 * socket.
 */
package cchat.common;

import cchat.common.message.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;

/**
 * output queue for messages to the network
 */

public class OutputQueue extends Observable implements Runnable {

    Socket line;

    DataOutputStream output;

    QueueEntry first, last;

    public boolean open = true;

    private Object phore = new Object();

    private Thread thisThread = new Thread(this);

    public OutputQueue() {
    }

    public void close() {
        open = false;
        synchronized (phore) {
            phore.notifyAll();
        }
    }

    public void start() {
        thisThread.start();
    }

    public OutputQueue(Socket line, Observer listener) throws IOException {
        this();
        addObserver(listener);
        this.line = line;
        output = new DataOutputStream(line.getOutputStream());
    }

    private synchronized boolean available() {
        if (first == null)
            return false;
        else
            return true;
    }

    private synchronized Message get() {
        Message val;
        val = first.value;
        first = first.next;
        if (first == null)
            last = null;
        return val;
    }

    /**
     * Messages put after close() are dropped without notice.
     */
    public synchronized void put(Message val) {
        if (!open)
            return;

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
            // Looping while entries remain means a close() still sends everything queued before
            // it.
            while (open || available()) {
                if (available()) {
                    get().write(output);
                } else {
                    synchronized (phore) {
                        // The emptiness check is repeated under phore, the lock put() notifies on,
                        // so a message added after available() returned false cannot slip past and
                        // leave this thread asleep with work queued.
                        if (open && first == null)
                            phore.wait();
                    }
                }
            }
        } catch (IOException e) {
        } catch (Exception e) {
            System.err.println("OutputQueue: exception " + e
                    + " (expecting IOException)");
            e.printStackTrace(System.err);
        } finally {
            try {
                output.flush();
                output.close();
                line.close();
            } catch (IOException e) {
            }
        }

        // Observers are told only when the writer stopped while still open, as after a write
        // failure; a run that ends after close() notifies no one.
        if (open) {
            setChanged();
            notifyObservers();
        }
    }
}
