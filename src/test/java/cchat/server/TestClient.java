package cchat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cchat.common.message.Message;
import cchat.common.message.MsgBANN;
import cchat.common.message.MsgREQP;
import cchat.common.message.MsgTALK;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

/** A chat client on loopback for the server tests, and the start of a server on a copy of site/. */
class TestClient {
    /**
     * The server echoes this as the REQP sender when a login succeeds.
     */
    static final String CODEBASE = "http://localhost/chat/";

    Socket socket;
    DataInputStream in;
    DataOutputStream out;

    /** Copies site/ into dir (keeping what is there), sets the given server.config keys and a free Port, and starts the server there. */
    static int startServer(File dir, String... keys) throws Exception {
        // Resolved against the working directory.
        Path from = Paths.get("site");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each directory is copied
            // (empty) before its files. Existing paths, such as compiled plugins and user files,
            // are kept.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (!Files.exists(to))
                    Files.copy(p, to);
            }
        }
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        configure(dir, port, keys);
        // A daemon thread lets the test JVM exit while the server keeps running.
        Thread t = new Thread(() -> {
            try {
                ChatServer.main(new String[] {dir.getPath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return port;
    }

    /** Sets Port and the given key/value pairs in dir's server.config. */
    static void configure(File dir, int port, String... keys) throws IOException {
        File f = new File(dir, "server.config");
        Properties p = new Properties();
        try (FileInputStream is = new FileInputStream(f)) {
            p.load(is);
        }
        p.put("Port", "" + port);
        // keys alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keys.length; i += 2)
            p.put(keys[i], keys[i + 1]);
        try (FileOutputStream os = new FileOutputStream(f)) {
            // store rewrites the whole file, dropping comments and possibly reordering keys.
            p.store(os, null);
        }
    }

    /** Connects, waiting up to 10 s for the server to listen. */
    TestClient(int port) throws Exception {
        // About 100 retries at 100 ms each, roughly 10 s, before the last IOException is thrown.
        for (int i = 0; socket == null; i++) {
            try {
                socket = new Socket("localhost", port);
            } catch (IOException e) {
                if (i > 100)
                    throw e;
                Thread.sleep(100);
            }
        }
        // A missing message fails with SocketTimeoutException instead of hanging the test.
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** Sends a login and returns the REQP reply. */
    static MsgREQP login(TestClient c, String name, String password, String room) throws Exception {
        MsgREQP r = new MsgREQP(CODEBASE);
        r.playerName = name;
        r.password = password;
        r.origin = room;
        c.send(r);
        return c.next(MsgREQP.class);
    }

    /** Logs in, expecting success, and reads up to the player's own ADDP. */
    static TestClient enter(int port, String name, String room) throws Exception {
        TestClient c = new TestClient(port);
        assertEquals(CODEBASE, login(c, name, "", room).sender);
        // The first message addressed to this name ends the login sequence.
        while (!name.equals(c.next().destination))
            ;
        return c;
    }

    void send(Message m) throws IOException {
        m.write(out);
    }

    /** Next message that is not a keepalive or banner. */
    Message next() throws Exception {
        Message m;
        do
            m = Message.read(in);
        while (m.getClass() == Message.class || m instanceof MsgBANN);
        return m;
    }

    /** Next message of the given class, skipping others. */
    <T extends Message> T next(Class<T> c) throws Exception {
        Message m;
        do
            m = next();
        while (!c.isInstance(m));
        return c.cast(m);
    }

    /** Speech of the next TALK from sender. */
    String heard(String sender) throws Exception {
        MsgTALK t;
        do
            t = next(MsgTALK.class);
        while (!sender.equals(t.sender));
        return t.speech;
    }

    /** Fails if a message from sender arrives within half a second. */
    void hearsNothingFrom(String sender) throws Exception {
        // Here a timeout is the expected outcome, which ends the wait quietly.
        socket.setSoTimeout(500);
        try {
            while (true)
                if (sender.equals(next().sender))
                    fail("unexpected message from " + sender);
        } catch (SocketTimeoutException e) {
        }
        socket.setSoTimeout(5000);
    }

    /** Expects the server to close the connection. */
    void closed() throws Exception {
        try {
            // Only EOF counts as a close. A 5 s timeout or any other IOException propagates.
            while (true)
                Message.read(in);
        } catch (EOFException e) {
        }
        socket.close();
    }

    /** Logs off and waits until the server has let go. */
    void bye() throws Exception {
        send(new cchat.common.message.MsgLOFF());
        // Waiting for the close means the server has dropped the user before the next test uses
        // the name.
        closed();
    }
}
