/*
 * Compiles four plugin sources into a temporary site's plugins folder, then starts one chat server
 * on that site for the whole class and drives it through loopback TestClients. Each test logs
 * users in, says lines or slash commands in G.lobby, and checks the messages the server sends back
 * or the files it writes under users/. The site, its port and the users/wiz file are shared by all
 * tests, and rooms saved by one test stay in the site for later ones. Because Gate greets every
 * accepted login, the tests read past that greeting.
 */
package cchat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cchat.common.message.Message;
import cchat.common.message.MsgJUMP;
import cchat.common.message.MsgPASS;
import cchat.common.message.MsgPEOP;
import cchat.common.message.MsgROOL;
import cchat.common.message.MsgTALK;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Chat commands and plugins from a site's plugins/ folder, on a running server. */
public class PluginTest {
    /**
     * A class rule keeps one folder for all tests, so the server and site outlive each test and
     * the folder is removed only after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry is a public class name and its source; javac requires the file to be named after
     * the public class, hence p[0] + ".java". Rename is offered only to wizards, while Move is
     * offered to everyone.
     */
    static final String[][] PLUGINS = {
        {"Gate", "public class Gate implements cchat.api.LoginFilter {"
            + " public void filterLogin(cchat.api.ChatSession s, cchat.api.ChatChannel c, cchat.api.ChatUser u) {"
            + "  if (u.getUserName().startsWith(\"intruder\")) u.remove(); else u.send(\"Welcome, \" + u.getUserName()); } }"},
        {"Loud", "public class Loud implements cchat.api.MessageFilter {"
            + " public void filterMessage(cchat.api.ChatSession s, cchat.api.ChatUser u, cchat.api.ChatMessage m) {"
            + "  if (m.getText().startsWith(\"shout\")) m.setText(m.getText().toUpperCase());"
            + "  if (m.getText().startsWith(\"drop\") || m.getText().startsWith(\"keep\")) m.discard();"
            + "  if (m.getText().startsWith(\"keep\")) m.promote(); } }"},
        {"Move", "public class Move implements cchat.api.ChatCommand {"
            + " public void processCommand(cchat.api.ChatSession s, cchat.api.ChatChannel c, cchat.api.ChatUser u, String[] p) {"
            + "  cchat.api.ChatChannel to = s.createChannel(p[2]); to.setTitle(\"Caf\\u00e9 \" + p[2]);"
            + "  to.setSound(\"http://localhost/s.au\"); to.saveData();"
            + "  s.findUser(p[1]).setLocation(to); c.send(\"moved \" + p[1]); }"
            + " public boolean availableTo(cchat.api.ChatUser u) { return true; }"
            + " public String[] getKeywords() { return new String[] {\"move\"}; }"
            + " public String getHelpText() { return \"move User to Room\"; }"
            + " public String getArguments() { return \"User Room\"; } }"},
        {"Rename", "public class Rename implements cchat.api.ChatCommand {"
            + " public void processCommand(cchat.api.ChatSession s, cchat.api.ChatChannel c, cchat.api.ChatUser u, String[] p) {"
            + "  s.createChannel(p[1]).setName(p[2]); }"
            + " public boolean availableTo(cchat.api.ChatUser u) { return u.isWizard(); }"
            + " public String[] getKeywords() { return new String[] {\"rename\"}; }"
            + " public String getHelpText() { return \"rename Room to Name\"; }"
            + " public String getArguments() { return \"Room Name\"; } }"},
    };

    static File site;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        site = tmp.getRoot();
        File src = tmp.newFolder("src");
        // The classpath is the location of the server's classes, so the sources can resolve the
        // cchat.api types; classes are written to site/plugins.
        List<String> args = new ArrayList<>(List.of("-d", site + "/plugins", "-cp", classes()));
        for (String[] p : PLUGINS) {
            File f = new File(src, p[0] + ".java");
            Files.writeString(f.toPath(), p[1]);
            args.add(f.getPath());
        }
        // With null streams the compiler uses standard input and output; any result other than 0
        // fails the class before a server starts.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        new File(site, "users").mkdirs();
        // This is written before startServer, which copies site/ without overwriting files already
        // present, so wiz stays a wizard.
        Files.writeString(new File(site, "users/wiz").toPath(), "Wizard=true\n");
        port = TestClient.startServer(site);
    }

    static String classes() throws Exception {
        // The code source may be a directory or a jar; going through toURI turns an escaped path,
        // such as one with spaces, into a usable file path.
        return new File(ChatServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    static String userFile(String name) throws Exception {
        return Files.readString(new File(site, "users/" + name).toPath());
    }

    static void say(TestClient c, String text) throws Exception {
        c.send(new MsgTALK("", "G.lobby", text));
    }

    /** The next command help line the client gets. */
    static String helpLine(TestClient c) throws Exception {
        String line;
        // Skips server lines such as the Welcome greeting; blocks until a line starting with "/"
        // arrives or the 5 s read timeout throws.
        while (!(line = c.heard("SERVER")).startsWith("/"))
            ;
        return line;
    }

    @Test
    public void wizardGrantsWizardry() throws Exception {
        TestClient plain = TestClient.enter(port, "plain", "");
        TestClient bob = TestClient.enter(port, "bob", "");
        say(plain, "/wizard bob");
        // Waiting for plain's help line lets the server act on the command before bob's file is
        // read.
        helpLine(plain);
        assertFalse(userFile("bob").contains("Wizard"));

        TestClient wiz = TestClient.enter(port, "wiz", "");
        say(wiz, "/wizard bob");
        say(wiz, "/help");
        // /help is sent after /wizard bob, so reaching the /wizard entry lets the file check
        // follow the grant.
        while (!helpLine(wiz).startsWith("/wizard User - "))
            ;
        assertTrue(userFile("bob").contains("Wizard=true"));
        bob.send(new MsgJUMP("club"));
        Message m;
        do
            m = bob.next();
        while (!(m instanceof MsgJUMP || m instanceof MsgPASS));
        assertEquals(2, ((MsgJUMP) m).roomNum);
        plain.bye();
        bob.bye();
        wiz.bye();
    }

    @Test
    public void unknownCommandListsTheSendersCommands() throws Exception {
        TestClient a = TestClient.enter(port, "lister", "");
        TestClient b = TestClient.enter(port, "looker", "");
        say(a, "/frob now");
        // lister is no wizard, so only Move qualifies: "/" + "move" + " " + "User Room" + " - " +
        // "move User to Room".
        assertEquals("/move User Room - move User to Room", helpLine(a));
        // No further server line within half a second shows that rename is not offered.
        a.hearsNothingFrom("SERVER");
        b.hearsNothingFrom("lister");
        a.bye();
        b.bye();
    }

    @Test
    public void loginFilterRefusesAndGreets() throws Exception {
        TestClient watcher = TestClient.enter(port, "watcher", "");
        assertEquals("Welcome, watcher", watcher.heard("SERVER"));
        for (int i = 0; i < 2; i++) {
            TestClient c = new TestClient(port);
            // A refused login returns a REQP whose sender is "OTHER" rather than CODEBASE;
            // closed() then waits for the server to drop the connection.
            assertEquals("OTHER", TestClient.login(c, "intruder", "", "").sender);
            c.closed();
        }
        watcher.send(new MsgPEOP());
        for (Properties p : watcher.next(MsgPEOP.class).list)
            assertFalse(p.getProperty("User").equals("intruder"));
        watcher.bye();
    }

    @Test
    public void messageFilterRewritesDropsAndPromotes() throws Exception {
        TestClient a = TestClient.enter(port, "talker", "");
        TestClient b = TestClient.enter(port, "hearer", "");
        say(a, "shout hi");
        say(a, "drop this");
        say(a, "keep this");
        // "drop this" is discarded and never heard; "keep this" is discarded but then promoted, so
        // it still arrives unchanged.
        assertEquals("SHOUT HI", b.heard("talker"));
        assertEquals("keep this", b.heard("talker"));
        a.bye();
        b.bye();
    }

    @Test
    public void renamedRoomIsFoundUnderItsNewName() throws Exception {
        TestClient wiz = TestClient.enter(port, "wiz", "");
        say(wiz, "/move wiz den");
        say(wiz, "/rename den lair");
        // The ROOL round trip makes the server handle both commands before another client logs in.
        wiz.send(new MsgROOL());
        wiz.next(MsgROOL.class);
        TestClient c = new TestClient(port);
        TestClient.login(c, "guest", "", "lair");
        MsgJUMP j = c.next(MsgJUMP.class);
        wiz.bye();
        c.bye();
        // The assertion runs after both clients leave, so a failure does not leave them connected.
        assertEquals("Caf\u00e9 den", j.roomName);
    }

    @Test
    public void commandPluginUsesTheSession() throws Exception {
        TestClient a = TestClient.enter(port, "mover", "");
        TestClient b = TestClient.enter(port, "moved", "");
        say(a, "/move moved annex");
        MsgJUMP j = b.next(MsgJUMP.class);
        assertEquals("Caf\u00e9 annex", j.roomName);
        assertEquals("http://localhost/s.au", j.roomSound);
        // Move replies "moved " + p[1] to the caller's channel, giving "moved moved".
        while (!a.heard("SERVER").equals("moved moved"))
            ;
        a.bye();
        b.bye();

        // the next start reads the saved room back
        int next;
        // Port 0 yields a free port; the socket is closed so the new server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            next = free.getLocalPort();
        }
        TestClient.configure(site, next);
        File java = new File(System.getProperty("java.home"), "bin/java");
        // A separate JVM has no rooms in memory, so the room can only come from what saveData
        // wrote into the site.
        Process p = new ProcessBuilder(java.getPath(), "-cp", classes(), "cchat.server.ChatServer", site.getPath())
                .redirectOutput(new File(site, "next.log")).redirectErrorStream(true).start();
        try {
            TestClient c = new TestClient(next);
            TestClient.login(c, "later", "", "annex");
            j = c.next(MsgJUMP.class);
            assertEquals("Caf\u00e9 annex", j.roomName);
            assertEquals("http://localhost/s.au", j.roomSound);
        } finally {
            // Kills the second server even when an assertion fails.
            p.destroy();
        }
    }
}
