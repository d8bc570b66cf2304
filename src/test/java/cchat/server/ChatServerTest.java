/*
 * Starts one server for the whole class on a temporary site and checks its behaviour through
 * TestClient connections on loopback. It covers login replies, refusals and the user limit, stored
 * profiles, routing of room and private talk, room jumps and password rooms, the room, sound and
 * people lists, leaving, malformed input, and the order of keepalives and banners. All tests share
 * that server. Each test therefore uses its own user names and ends its clients with bye, or
 * closes refused ones, so the user count stays low for the others.
 */
package cchat.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cchat.common.message.Message;
import cchat.common.message.MsgADDP;
import cchat.common.message.MsgBANN;
import cchat.common.message.MsgJUMP;
import cchat.common.message.MsgLOFF;
import cchat.common.message.MsgLSND;
import cchat.common.message.MsgNOIS;
import cchat.common.message.MsgPASS;
import cchat.common.message.MsgPEOP;
import cchat.common.message.MsgREQP;
import cchat.common.message.MsgROOL;
import cchat.common.message.MsgTALK;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server's jobs, on a copy of the shipped site, through a client on loopback. */
public class ChatServerTest {
    /**
     * A class rule gives all tests one folder, deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File site;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        site = tmp.getRoot();
        // The extra pairs override settings: at most 6 users, a keepalive every second, and a
        // Banners.time value that shapes the banner and keepalive order the last test expects.
        port = TestClient.startServer(site, "MaxUsers", "6", "NopTime", "1", "Banners.time", "2");
    }

    /**
     * Reads users/NAME from the site, the file the server keeps for each user.
     */
    static Properties userFile(String name) throws Exception {
        Properties p = new Properties();
        try (FileInputStream is = new FileInputStream(new File(site, "users/" + name))) {
            p.load(is);
        }
        return p;
    }

    /**
     * Returns the first set whose key holds value, or null. A missing key never matches, since
     * value is the receiver of equals.
     */
    static Properties find(Properties[] list, String key, String value) {
        for (Properties p : list)
            if (value.equals(p.getProperty(key)))
                return p;
        return null;
    }

    @Test
    public void startsOnTheSiteRooms() throws Exception {
        TestClient c = TestClient.enter(port, "starter", "backroom");
        c.send(new MsgROOL());
        assertNotNull(find(c.next(MsgROOL.class).roomList, "rmName", "Back room (1)"));
        c.bye();
    }

    @Test
    public void loginRepliesAndRegisters() throws Exception {
        TestClient other = TestClient.enter(port, "ann", "");
        TestClient c = new TestClient(port);
        // A successful login is answered by a message whose sender is the codebase; refusals put a
        // code there instead, as later tests show.
        assertEquals(TestClient.CODEBASE, TestClient.login(c, "newbie", "pw", "").sender);
        // After login come, in order: the jump into room 1, the message of the day, one MsgADDP
        // per player in the room (the newcomer included), and a talk naming those already there.
        MsgJUMP j = (MsgJUMP) c.next();
        assertEquals(1, j.roomNum);
        assertEquals("Lobby", j.roomName);
        assertEquals("Meet and talk", j.roomDesc);
        assertEquals("cchat sample site", j.siteTitle);
        assertEquals("Welcome to the cchat sample site.", ((MsgTALK) c.next()).speech);
        List<String> added = new ArrayList<>();
        Message m;
        while ((m = c.next()) instanceof MsgADDP)
            added.add(((MsgADDP) m).playerName);
        assertTrue(added.contains("newbie") && added.contains("ann"));
        assertEquals("Already here: ann.", ((MsgTALK) m).speech);
        // The stored password must begin with PBKDF2$ rather than be kept as typed.
        assertTrue(userFile("newbie").getProperty("Password").startsWith("PBKDF2$"));
        c.bye();
        other.bye();
    }

    @Test
    public void rejectsWrongPasswordTakenAndEmptyNames() throws Exception {
        TestClient first = new TestClient(port);
        TestClient.login(first, "pat", "right", "");
        first.bye();
        TestClient back = new TestClient(port);
        // A name known from a past session logs back in with its password.
        assertEquals(TestClient.CODEBASE, TestClient.login(back, "pat", "right", "").sender);
        TestClient wrong = new TestClient(port);
        assertEquals("PASS", TestClient.login(wrong, "pat", "wrong", "").sender);
        wrong.closed();
        TestClient twice = new TestClient(port);
        // A name already logged in and an empty name both get EXIST, after which the connection is
        // closed.
        assertEquals("EXIST", TestClient.login(twice, "pat", "right", "").sender);
        twice.closed();
        TestClient empty = new TestClient(port);
        assertEquals("EXIST", TestClient.login(empty, "", "", "").sender);
        empty.closed();
        back.bye();
        // a password that a file holds plain
        Files.writeString(new File(site, "users/old").toPath(), "Password=plain\n");
        TestClient old = new TestClient(port);
        assertEquals(TestClient.CODEBASE, TestClient.login(old, "old", "plain", "").sender);
        old.bye();
    }

    @Test
    public void tooManyUsers() throws Exception {
        List<TestClient> on = new ArrayList<>();
        String reply;
        do {
            TestClient c = new TestClient(port);
            reply = TestClient.login(c, "crowd" + on.size(), "", "").sender;
            on.add(c);
        } while (reply.equals(TestClient.CODEBASE) && on.size() <= 6);
        assertEquals("TOO*MANY", reply);
        // The refused client was never registered, so it is closed rather than logged out.
        on.remove(on.size() - 1).closed();
        for (TestClient c : on)
            c.bye();
    }

    @Test
    public void profileIsStored() throws Exception {
        TestClient c = TestClient.enter(port, "prof", "");
        MsgREQP r = new MsgREQP();
        r.playerRLName = "Pro Fessor";
        r.playerMail = "prof@example.org";
        r.playerPage = "http://example.org/prof";
        r.soundURL = "bell";
        r.mlPrivate = false;
        // The profile is sent and the client leaves before the file is read; each field must land
        // under its own key.
        c.send(r);
        c.bye();
        Properties p = userFile("prof");
        assertEquals("Pro Fessor", p.getProperty("RealName"));
        assertEquals("prof@example.org", p.getProperty("Mail"));
        assertEquals("http://example.org/prof", p.getProperty("HomePage"));
        assertEquals("bell", p.getProperty("Sound"));
        assertEquals("false", p.getProperty("PrivateInfo"));
    }

    @Test
    public void roomTalkReachesTheRoomOnly() throws Exception {
        TestClient a = TestClient.enter(port, "rta", "");
        TestClient b = TestClient.enter(port, "rtb", "");
        TestClient far = TestClient.enter(port, "rtc", "backroom");
        // The sender field is left empty, yet heard checks for rta as sender, so the server must
        // fill it in.
        a.send(new MsgTALK("", "G.lobby", "hello room"));
        assertEquals("hello room", a.heard("rta"));
        assertEquals("hello room", b.heard("rta"));
        // far is in backroom, so talk addressed to the lobby group must not reach it.
        far.hearsNothingFrom("rta");
        a.bye();
        b.bye();
        far.bye();
    }

    @Test
    public void privateTalkReachesTheNamedUserOnly() throws Exception {
        TestClient a = TestClient.enter(port, "pta", "");
        TestClient b = TestClient.enter(port, "ptb", "");
        TestClient c = TestClient.enter(port, "ptc", "");
        a.send(new MsgTALK("", "ptb", "psst"));
        assertEquals("psst", b.heard("pta"));
        c.hearsNothingFrom("pta");
        // The private message is not echoed back to its sender.
        a.hearsNothingFrom("pta");
        a.bye();
        b.bye();
        c.bye();
    }

    @Test
    public void noiseIsRelayed() throws Exception {
        TestClient a = TestClient.enter(port, "nsa", "");
        TestClient b = TestClient.enter(port, "nsb", "");
        MsgNOIS n = new MsgNOIS("bell");
        n.destination = "G.lobby";
        a.send(n);
        MsgNOIS got = b.next(MsgNOIS.class);
        assertEquals("nsa", got.sender);
        assertEquals("bell", got.clip);
        a.bye();
        b.bye();
    }

    @Test
    public void jumpMovesBetweenRooms() throws Exception {
        TestClient a = TestClient.enter(port, "jma", "");
        TestClient b = TestClient.enter(port, "jmb", "");
        TestClient c = TestClient.enter(port, "jmc", "backroom");
        a.send(new MsgJUMP("backroom"));
        MsgJUMP j = a.next(MsgJUMP.class);
        // backroom is room 3. Players left in the lobby get a MsgLOFF from jma; those in backroom
        // get a MsgADDP whose destination names jma.
        assertEquals(3, j.roomNum);
        assertEquals("Back room", j.roomName);
        assertEquals("jma", b.next(MsgLOFF.class).sender);
        assertEquals("jma", c.next(MsgADDP.class).destination);
        a.bye();
        b.bye();
        c.bye();
    }

    @Test
    public void passwordRoomChallenges() throws Exception {
        TestClient a = TestClient.enter(port, "pwa", "");
        a.send(new MsgJUMP("club"));
        // Jumping to club asks for a password. The same MsgPASS is sent back with the answer
        // filled in and result set.
        MsgPASS answer = a.next(MsgPASS.class);
        answer.password = "wrong";
        answer.result = true;
        a.send(answer);
        a.send(new MsgPEOP());
        // After a wrong password the player is still in the lobby.
        assertEquals("lobby", find(a.next(MsgPEOP.class).list, "User", "pwa").getProperty("Room"));
        a.send(new MsgJUMP("club"));
        answer = a.next(MsgPASS.class);
        answer.password = "secret";
        answer.result = true;
        a.send(answer);
        assertEquals(2, a.next(MsgJUMP.class).roomNum);
        a.bye();
    }

    @Test
    public void roomListShowsPublicRoomsAndOwnPrivateOne() throws Exception {
        TestClient a = TestClient.enter(port, "rla", "");
        a.send(new MsgROOL());
        Properties[] rooms = a.next(MsgROOL.class).roomList;
        // club and the lobby are listed, the lobby with its head count in brackets. backroom is
        // left out for a player outside it.
        assertNotNull(find(rooms, "rmURL", "club"));
        assertTrue(find(rooms, "rmURL", "lobby").getProperty("rmName").matches("Lobby \\(\\d+\\)"));
        assertNull(find(rooms, "rmURL", "backroom"));
        TestClient b = TestClient.enter(port, "rlb", "backroom");
        b.send(new MsgROOL());
        // A player inside backroom does see it, with 1 as its count.
        assertEquals("Back room (1)", find(b.next(MsgROOL.class).roomList, "rmURL", "backroom").getProperty("rmName"));
        a.bye();
        b.bye();
    }

    @Test
    public void soundListUnderCodebase() throws Exception {
        TestClient a = TestClient.enter(port, "sla", "");
        a.send(new MsgLSND());
        Properties bell = find(a.next(MsgLSND.class).soundList, "sdName", "bell");
        // A sound URL is the codebase followed by sounds/NAME.au.
        assertEquals(TestClient.CODEBASE + "sounds/bell.au", bell.getProperty("sdURL"));
        a.bye();
    }

    @Test
    public void peopleListHidesPrivateRoomsAndInfo() throws Exception {
        TestClient a = TestClient.enter(port, "ppa", "");
        TestClient hidden = TestClient.enter(port, "ppb", "backroom");
        TestClient open = TestClient.enter(port, "ppc", "club");
        MsgREQP r = new MsgREQP();
        r.playerRLName = "Cee";
        r.mlPrivate = false;
        open.send(r);
        open.send(new MsgPEOP());
        // Waiting for open's own people list makes sure its profile, sent before that request, has
        // been handled by the time a asks.
        open.next(MsgPEOP.class);
        a.send(new MsgPEOP());
        Properties[] list = a.next(MsgPEOP.class).list;
        // ppb, in backroom, is left out. ppc shows its room's name and, having made its info
        // public, its real name. ppa sent no profile and has no Name.
        assertNull(find(list, "User", "ppb"));
        assertEquals("Club", find(list, "User", "ppc").getProperty("Place"));
        assertEquals("Cee", find(list, "User", "ppc").getProperty("Name"));
        assertNull(find(list, "User", "ppa").getProperty("Name"));
        a.bye();
        hidden.bye();
        open.bye();
    }

    @Test
    public void leavingTellsTheRoomAndFreesTheName() throws Exception {
        TestClient a = TestClient.enter(port, "lva", "");
        TestClient b = TestClient.enter(port, "lvb", "");
        b.bye();
        // Skips talk until the server's leave notice; a MsgLOFF from lvb follows it.
        while (!a.heard("SERVER").equals("lvb just left."))
            ;
        assertEquals("lvb", a.next(MsgLOFF.class).sender);
        TestClient dropped = TestClient.enter(port, "lvb", "");
        // Dropping the socket without bye must bring the same notice.
        dropped.socket.close();
        while (!a.heard("SERVER").equals("lvb just left."))
            ;
        // and the dropped player's thread ends
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof ChatPlayer && "lvb".equals(((ChatPlayer) t).userName)) {
                // ChatPlayer runs as one thread per connection, and the dropped player's thread
                // must end within the 5 seconds given to join.
                t.join(5000);
                assertFalse(t.isAlive());
            }
        // The freed name can be used again.
        TestClient.enter(port, "lvb", "").bye();
        a.bye();
    }

    /** A class that is no message; records that one was made. */
    public static class Probe {
        /**
         * Set only by the constructor, so it shows whether the server ever instantiated the class.
         */
        static boolean made;

        public Probe() {
            made = true;
        }
    }

    /** Logs in as bmb and starts a message of class cls. */
    static TestClient bad(String cls) throws Exception {
        TestClient c = TestClient.enter(port, "bmb", "");
        // A message starts with its class name; the test writes whatever follows.
        c.out.writeUTF(cls);
        return c;
    }

    /** Ends c's output and waits until the room hears bmb leave. */
    static void leaves(TestClient c, TestClient room) throws Exception {
        // Shutting the output gives the server end of stream, which must end the connection and
        // bring the leave notice; the socket is closed only after that.
        c.socket.shutdownOutput();
        while (!room.heard("SERVER").equals("bmb just left."))
            ;
        c.socket.close();
    }

    /**
     * The timeout fails the test, instead of hanging it, if a bad message keeps its connection
     * open.
     */
    @Test(timeout = 30000)
    public void badMessagesEndTheirConnection() throws Exception {
        TestClient a = TestClient.enter(port, "bma", "");
        leaves(bad(Probe.class.getName()), a);
        // Naming a class that is not a message must drop the connection without making an
        // instance.
        assertFalse(Probe.made);
        // an encrypted talk whose length is more than the stream holds
        TestClient c = bad(MsgTALK.class.getName());
        // Writes the flag, then a length of Integer.MAX_VALUE, then 0; the stream ends long before
        // that many bytes.
        c.out.writeBoolean(true);
        c.out.writeInt(Integer.MAX_VALUE);
        c.out.writeInt(0);
        leaves(c, a);
        // a room list whose properties end before EOP
        c = bad(MsgROOL.class.getName());
        // Writes three ints and then one property line, with no end marker after it.
        c.out.writeInt(0);
        c.out.writeInt(0);
        c.out.writeInt(1);
        c.out.writeBytes("a=b\n");
        leaves(c, a);
        a.bye();
    }

    /** The first four banners and keepalives a client gets. */
    static List<String> keepalives(TestClient c) throws Exception {
        List<String> seen = new ArrayList<>();
        while (seen.size() < 4) {
            // Reads raw messages and keeps only banners and bare Message objects, the type the
            // keepalive is sent as.
            Message m = Message.read(c.in);
            if (m instanceof MsgBANN)
                seen.add(((MsgBANN) m).bannURL + " " + ((MsgBANN) m).linkURL);
            else if (m.getClass() == Message.class)
                seen.add("nop");
        }
        return seen;
    }

    @Test
    public void bannersComeWithTheKeepalives() throws Exception {
        TestClient a = TestClient.enter(port, "bna", "");
        TestClient raw = new TestClient(port);
        // raw logs in by sending a MsgREQP that names it bnb, without going through the login
        // helper.
        MsgREQP r = new MsgREQP("applet");
        r.playerName = "bnb";
        raw.send(r);
        String banner = TestClient.CODEBASE + "banner.gif " + TestClient.CODEBASE + "index.html";
        // With these settings a client gets a banner, two keepalives and another banner, with the
        // banner image and link given under the codebase.
        assertEquals(List.of(banner, "nop", "nop", banner), keepalives(a));
        // a codebase that is no URL: the configured strings are sent as they are
        assertEquals("banner.gif index.html", keepalives(raw).get(0));
        a.bye();
        raw.bye();
    }
}
