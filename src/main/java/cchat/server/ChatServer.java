package cchat.server;

import cchat.api.ChatChannel;
import cchat.api.ChatCommand;
import cchat.api.ChatSession;
import cchat.api.ChatUser;
import cchat.api.LoginFilter;
import cchat.api.MessageFilter;
import cchat.common.message.Message;
import cchat.common.message.MsgTALK;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>ChatServer</code> listens for connections on a site's
 * port, keeps the list of logged players and routes messages
 * between them.
 *
 * @see cchat.server.ChatPlayer
 */
public class ChatServer implements ChatSession, Runnable {

  /**
   * Keepalive message, sent to every player every NopTime seconds.
   */
  public static Message nop = new Message();

  /**
   * The site's properties, read from server.config.
   */
  public static Properties config = new Properties();

  /**
   * The site folder.
   */
  public static String rootdir = ".";

  /**
   * Look up the host names of clients?
   */
  public boolean resolveIP;

  /**
   * Time a message was last received.
   */
  public long lastCheck;

  /**
   * The logged players.
   */
  public Vector players = new Vector();

  /**
   * Registered login filters.
   */
  public Vector loginFilters = new Vector();

  /**
   * Registered message filters.
   */
  public Vector messageFilters = new Vector();

  /**
   * Chat commands by keyword.
   */
  Hashtable commands = new Hashtable();

  /**
   * Message of the day, if any.
   */
  public String motd;

  /**
   * Most players logged at once; 0 for no limit.
   */
  int maxUsers;

  /**
   * Milliseconds between keepalives.
   */
  long nopTime;

  /**
   * Start a server on the site folder given as the first argument.
   */
  public static void main(String args[]) throws Exception {

    // The server is made before rootdir is read, but nothing below reads rootdir before it is set.
    ChatServer server = new ChatServer();

    if (args.length > 0)
      rootdir = args[0];

    FileInputStream is = new FileInputStream(new File(rootdir, "server.config"));
    config.load(is);
    is.close();
    // Rooms are loaded only after the config, and before any player can connect.
    Room.init(new File(rootdir));

    server.motd = config.getProperty("MOTD");
    // An absent MaxUsers gives 0, which add() treats as no limit.
    server.maxUsers = Integer.parseInt(config.getProperty("MaxUsers", "0"));
    // An absent ResolveIP gives Boolean.valueOf(null), which is false.
    server.resolveIP = Boolean.valueOf(config.getProperty("ResolveIP")).booleanValue();
    // NopTime is in seconds: the default "60" gives 60000 ms, and "1" gives 1000 ms.
    server.nopTime = Long.parseLong(config.getProperty("NopTime", "60")) * 1000;

    // Registered before the plugins, so a plugin keyword equal to one of its keywords replaces it
    // in the Hashtable.
    server.register(new WizardCommand());
    server.loadPlugins(new File(rootdir, "plugins"));

    // Port has no default; when it is absent, parseInt fails and the server never starts.
    ServerSocket listener = new ServerSocket(Integer.parseInt(config.getProperty("Port")));
    System.out.println("ChatServer: " + Room.getCount() + " rooms, listening on port " +
		       listener.getLocalPort());
    // The keepalive thread starts only once the port is bound.
    new Thread(server).start();

    // Each accepted socket goes to its own ChatPlayer; this loop never returns.
    while (true)
      new ChatPlayer(server, listener.accept());
  }

  /**
   * Send the keepalive to every player every NopTime seconds.
   */
  public void run() {

    while (true) {
      try {
	// An interrupt only cuts the wait short; the keepalive is then sent early.
	Thread.sleep(nopTime);
      } catch (InterruptedException e) {}
      // Held so that no player is added or removed while the list is walked.
      synchronized (players) {
	for (int i = 0;i < players.size();i++)
	  ((ChatPlayer)players.elementAt(i)).send(nop);
      }
    }
  }

  /**
   * Load each plugins/NAME.class, NAME being the class's name.
   */
  void loadPlugins(File dir) throws Exception {

    // list() gives null when the folder is missing or not a folder; the loop then loads nothing.
    String names[] = dir.list();

    for (int i = 0;names != null && i < names.length;i++) {
      if (!names[i].endsWith(".class"))
	continue;
      // Drops the 6 characters of ".class": "Echo.class" gives "Echo", which must be the class's
      // full name.
      String name = names[i].substring(0, names[i].length() - 6);
      File file = new File(dir, names[i]);
      byte bytes[] = new byte[(int)file.length()];
      DataInputStream is = new DataInputStream(new FileInputStream(file));
      is.readFully(bytes);
      is.close();
      // Needs a public no-argument constructor. Any failure is thrown out of main and stops
      // startup. An object of none of the three kinds is made but not kept.
      register(new ByteClassLoader(name, bytes).loadClass(name, true).newInstance());
      System.out.println("ChatServer: plugin " + name + " loaded");
    }
  }

  /**
   * Register a command under each of its keywords, and filters.
   */
  void register(Object plugin) {

    // One object may be a command and both kinds of filter at once; each test is separate.
    if (plugin instanceof ChatCommand) {
      String keys[] = ((ChatCommand)plugin).getKeywords();
      for (int i = 0;i < keys.length;i++)
	commands.put(keys[i], plugin);
    }
    if (plugin instanceof LoginFilter)
      loginFilters.addElement(plugin);
    if (plugin instanceof MessageFilter)
      messageFilters.addElement(plugin);
  }

  /**
   * Run a "/keyword args" command, or list the commands the sender
   * may use.
   */
  void command(ChatPlayer sender, String speech) {

    // substring(1) drops the "/": "/kick bob now" gives {"kick", "bob", "now"}. A bare "/" gives
    // no words and so the list.
    StringTokenizer st = new StringTokenizer(speech.substring(1));
    String words[] = new String[st.countTokens()];
    for (int i = 0;i < words.length;i++)
      words[i] = st.nextToken();

    // An unknown keyword and a command the sender may not use both fall through to the list.
    ChatCommand cmd = words.length > 0 ? (ChatCommand)commands.get(words[0]) : null;
    if (cmd != null && cmd.availableTo(sender)) {
      cmd.processCommand(this, sender.roomObj, sender, words);
      return;
    }

    Vector listed = new Vector();
    // A command with several keywords is listed once, under whichever keyword the Hashtable gives
    // first.
    for (Enumeration e = commands.keys();e.hasMoreElements();) {
      String key = (String)e.nextElement();
      cmd = (ChatCommand)commands.get(key);
      if (!listed.contains(cmd) && cmd.availableTo(sender)) {
	listed.addElement(cmd);
	sender.send("/" + key + " " + cmd.getArguments() + " - " + cmd.getHelpText());
      }
    }
  }

  /**
   * Dotted form of an address.
   */
  public String formatIP(InetAddress addr) {
    return addr.getHostAddress();
  }

  /**
   * Register a player under <code>name</code>.  Returns the name, or
   * "" for an empty or taken name, or "TOO*MANY" when the site is full.
   */
  public String add(ChatPlayer player, String name, String destination) {

    // The name check and the add share one lock, so two logins with the same name cannot both
    // pass.
    synchronized (players) {
      if (name.equals("") || findUser(name) != null)
	return "";
      // With MaxUsers 6, the seventh login gets "TOO*MANY" until someone leaves.
      if (maxUsers > 0 && players.size() >= maxUsers)
	return "TOO*MANY";
      players.addElement(player);
    }
    return name;
  }

  /**
   * Unregister a player.
   */
  public void remove(ChatPlayer player) {
    // Vector.removeElement locks the vector itself, the same monitor the synchronized blocks here
    // use.
    players.removeElement(player);
  }

  /**
   * Send a message to every player in a room.
   */
  public void groupcast(Message msg, int room) {

    synchronized (players) {
      for (int i = 0;i < players.size();i++) {
	ChatPlayer pl = (ChatPlayer)players.elementAt(i);
	// Rooms are compared by number, not by name.
	if (pl.room == room)
	  pl.send(msg);
      }
    }
  }

  /**
   * Deliver a message from a player: "G." destinations go to the
   * sender's room, any other names a user.  Talk starting with "/"
   * is a command.
   */
  public void send(Message msg) {

    // A command is run for the sender and is delivered to no one.
    if (msg instanceof MsgTALK && ((MsgTALK)msg).speech.startsWith("/")) {
      command((ChatPlayer)findUser(msg.sender), ((MsgTALK)msg).speech);
    } else if (msg.destination.startsWith("G.")) {
      // The text after "G." is not read; the sender's current room decides who hears.
      groupcast(msg, ((ChatPlayer)findUser(msg.sender)).room);
    } else {
      // A message to a user who is not logged in is dropped without a reply.
      ChatPlayer to = (ChatPlayer)findUser(msg.destination);
      if (to != null)
	to.send(msg);
    }
  }

  //---------------------------------------------------------------------------@
  //-- Implementation Methods -------------------------------------------------@
  //---------------------------------------------------------------------------@

  /**
   * A logged player by name, or null.
   */
  public ChatUser findUser(String userName) {

    synchronized (players) {
      for (int i = 0;i < players.size();i++) {
	ChatPlayer pl = (ChatPlayer)players.elementAt(i);
	// Names match exactly, case included.
	if (pl.userName.equals(userName))
	  return pl;
      }
    }
    return null;
  }

  public File getDirectory() {
    return new File(rootdir);
  }

  /**
   * The room of that name, made when there is none.
   */
  public ChatChannel createChannel(String location) {

    // Lookup and creation share Room's lock, so two callers cannot both make the same room.
    synchronized (Room.getLock()) {
      if (Room.index.get(location) != null)
	return Room.decode(Room.find(location));
      return new Room(location);
    }
  }

  /**
   * Server text to every player.
   */
  public void send(String message) {

    synchronized (players) {
      for (int i = 0;i < players.size();i++)
	((ChatPlayer)players.elementAt(i)).send(message);
    }
  }

  /**
   * Text to every player as if from <code>user</code>.
   */
  public void spoof(ChatUser user, String message) {

    synchronized (players) {
      for (int i = 0;i < players.size();i++)
	((ChatPlayer)players.elementAt(i)).spoof(user, message);
    }
  }

  public Properties getData() {
    return config;
  }

  /**
   * Write the site's properties back to server.config.
   */
  public void saveData() {

    try {
      FileOutputStream os = new FileOutputStream(new File(rootdir, "server.config"));
      // A write error is only printed; the properties in memory are kept.
      config.save(os, "");
      os.close();
    } catch (Exception e) {
      System.out.println("ChatServer: error writing server.config (" + e + ")");
    }
  }
}
