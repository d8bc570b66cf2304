package cchat.server;

import cchat.api.ChatChannel;
import cchat.api.ChatUser;
import cchat.api.LoginFilter;
import cchat.api.MessageFilter;
import cchat.common.InputQueue;
import cchat.common.OutputQueue;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A <code>ChatPlayer</code> reads and writes <code>Message</code>
 * objects to and from a Socket.
 *
 * @see cchat.common.message.Message
 */
public class ChatPlayer extends Thread implements Observer, ChatUser {

  /**
   * The user name we are logged in under.
   */
  public String userName;

  /**
   * User's room, represented as a number.
   */
  public int room;

  /**
   * User's room, represented as a Room object.
   */
  public Room roomObj;

  /**
   * Contains the user's properties.
   */
  public Properties playerProps;

  /**
   * Is the player logged in, or just connected?
   * The latter happens only when a bad password is sent,
   * or a duplicate login attempt is made.
   */
  public boolean logged;

  /**
   * Is the player alive, or dead?  The processing loop knows to exit
   * when this is changed.
   */
  public boolean alive = true;

  /**
   * Time of last check by server.
   */
  public long lastCheck;

  /**
   * The handle to the overall chat server, for making calls back.
   */
  ChatServer boss;

  /**
   * The handle to the socket holding client connections.
   */
  Socket line;

  /**
   * Handles queuing of incoming messages.
   */
  InputQueue input;

  /**
   * Handles queuing of outgoing messages.
   */
  OutputQueue output;

  /**
   * A file holding information about the client.
   */
  File userFile;

  /**
   * The server's codebase as a string, which can be used by client
   * applets as the originating point for their classes.
   */
  String codeBase;

  /**
   * The server's codebase as a URL object.
   */
  URL baseURL;

  /**
   * Segregation flag.
   */
  boolean segregate;

  /**
   * Property for storing the URL list of the client's own cursor
   * animation, if any.
   */
  String custAvs;

  /**
   * Property for storing the server's site-specific properties.
   */
  MetaProperties siteProps;

  /**
   * List of messages to be delivered after next successful login.
   */
  Vector delayed = new Vector();

  /**
   * Sum of weightings in the banner table.
   */
  int totalWeight;

  /**
   * Number of possible banners.
   */
  int numBanners;

  /**
   * Count of messages since last banner was sent.
   */
  int bannerWait;

  /**
   * Number of message deliveries to wait between banners.
   */
  int bannerFreq;

  /**
   * Template for location.  Messages for room changes can be
   * pre-forged.
   */
  MsgJUMP location;

  /**
   * Character to use for building pathnames.
   */
  static String fs = File.separator;

  /**
   * Hidden feature resides here.  Simply send a special
   * password to unlock the given player (i.e. start with the value of
   * "skeletonKey").
   */
  static String skeletonKey = Long.toString(new SecureRandom().nextLong());

  /**
   * Property name for the player's password.
   */
  static String PW = "Password";

  /**
   * Property name for the player's sound pack name/url.
   */
  static String SD = "Sound";

  /**
   * Property name for the player's real name, which may be hidden.
   */
  static String RN = "RealName";

  /**
   * Property name for the player's mail address, which may be hidden.
   */
  static String ML = "Mail";

  /**
   * Property name for the player's home page, which may be hidden.
   */
  static String HP = "HomePage";

  /**
   * Property name for the privacy flag.  If true, the player's real
   * name, mail address and home page will be hidden.
   */
  static String PI = "PrivateInfo";

  /**
   * Property name for the wizard flag.  If true, room password
   * challenges are skipped.
   */
  static String WZ = "Wizard";

  /**
   * Default properties for the player.
   */
  static Properties playerDefaults = new Properties();

  static {

    // These are defaults behind each player's own Properties, not copied into them. Wizard has no
    // default, so isWizard() supplies "false".
    playerDefaults.put(PW,"");
    playerDefaults.put(SD,"");
    playerDefaults.put(RN,"");
    playerDefaults.put(ML,"");
    playerDefaults.put(HP,"http://");
    playerDefaults.put(PI,"true");

  };

  /**
   * Basic constructor sets up the default properties.
   */
  public ChatPlayer() {

    // Lookups fall back to playerDefaults, so a new user's password reads as "" until one is set.
    playerProps = new Properties(playerDefaults);
  }

  /**
   * Called by a queue when its connection is lost.
   */
  public void update(Observable o, Object arg) {

    // Once the player is dead, later notifications are ignored, so the cleanup runs only once.
    if (!alive)
      return;

    // Close the other queue as well.
    if (o == input)
      output.close();
    if (o == output)
      input.close();

    Date now = new Date();
    System.out.println("ChatPlayer: connection lost, removing " + userName +
		       " at " + now.getHours() + ":" + now.getMinutes());
    die();
  }

  /**
   * Construct an instance of this class to handle
   * a connection.  The connection may be live, or not.
   *
   * @param   boss  the object overseeing this process
   * @param   line  the line the remote player has connected on
   */
  public ChatPlayer(ChatServer boss, Socket line) {

    // Chains to the no-argument constructor so playerProps exists before anything else runs.
    this();

    // Store passed parameters.
    this.line = line;
    this.boss = boss;
    try {
      // create each queue, passing the socket to the queue constructors
      this.input = new InputQueue(line, this);
      this.output = new OutputQueue(line, this);

      // Both queues run before this thread starts, so run() can read and send at once.
      input.start();
      output.start();

    } catch (IOException e) {
      String host;
      // Only for the log line: the host name when the server resolves addresses, else the
      // formatted IP.
      if(this.boss.resolveIP) {
	host = (line.getInetAddress()).getHostName();
      } else {
	host = this.boss.formatIP(line.getInetAddress());
      }
      System.err.println("ChatPlayer "+ 
                         ": unable to open line to " + host);
      try {
	line.close();
      } catch (IOException f) {}
      return;
    }

    // Reached only when both queues opened; on failure the socket is closed and the read loop
    // never starts.
    start();
  }

  //---------------------------------------------------------------------------@
  //-- Implementation Methods -------------------------------------------------@
  //---------------------------------------------------------------------------@
     
  /**
   * Simple access.
   */
  public String getUserName() {
    return userName;
  }

  /**
   * Implement general access.
   */
  public Properties getData() {
    return playerProps;
  }

  /**
   * Store properties on disk.
   */
  public void saveData() {
    writeUserInfo();
  }

  /**
   * Implement location access.
   */
  public ChatChannel getLocation() {
    return roomObj;
  }

  /**
   * Implement location changes.
   */
  public void setLocation(ChatChannel newLoc) {
    location.roomName = newLoc.getName();
    handleJUMP(location);
  }

  /**
   * Is <code>otherUser</code> visible to this player?
   */
  public boolean isVisible(ChatPlayer otherUser) {

    // A player in another room that is private is hidden; players in the same room are always
    // visible.
    if (room != otherUser.room && Room.decode(otherUser.room).isPrivate())
      return false;
    return true;
  }

  //---------------------------------------------------------------------------@
  //-- Singleton Properties ---------------------------------------------------@
  //---------------------------------------------------------------------------@
     
  public String getPassword() {
    String s = playerProps.getProperty(PW);
    if (s == null)
      return "";
    return s;
  }

  public String getSound() {
    String s = playerProps.getProperty(SD);
    if (s == null)
      return "";
    return s;
  }

  public String getRealName() {
    String s = playerProps.getProperty(RN);
    if (s == null)
      return "";
    return s;
  }

  public String getMailAddress() {
    String s = playerProps.getProperty(ML);
    if (s == null)
      return "";
    return s;
  }

  public String getHomePage() {
    String s = playerProps.getProperty(HP);
    if (s == null)
      return "";
    return s;
  }

  /**
   * A missing flag counts as private, so personal details are hidden unless the player turns it
   * off.
   */
  public boolean isPrivate() {
    String s = playerProps.getProperty(PI);
    if (s == null)
      s = "true";
    return Boolean.valueOf(s).booleanValue();
  }

  /**
   * Missing or non-"true" values both mean not a wizard.
   */
  public boolean isWizard() {
    String s = playerProps.getProperty(WZ);
    if (s == null)
      s = "false";
    return Boolean.valueOf(s).booleanValue();
  }

  public void setPassword(String s) {
    playerProps.put(PW,s);
  }

  public void setSound(String s) {
    playerProps.put(SD,s);
  }

  public void setRealName(String s) {
    playerProps.put(RN,s);
  }

  public void setMailAddress(String s) {
    playerProps.put(ML,s);
  }

  public void setHomePage(String s) {
    playerProps.put(HP,s);
  }

  public void setPrivate(boolean b) {
    playerProps.put(PI,String.valueOf(b));
  }

  public void setWizard(boolean b) {
    playerProps.put(WZ,String.valueOf(b));
  }

  /**
   * Send a list of currently logged players to this one.
   * Also sends the player's name to everyone else.
   * And yes, it knows TALK messages too.
   */
  public void sendPlayerList() {

    // Held for the whole walk so the player set cannot change while the lists are built.
    synchronized (boss.players) {

      // Iterate over the logged players.
      ChatPlayer pl;
      Enumeration e = boss.players.elements();
      String others = "";
      Message fake;

      while (e.hasMoreElements()) {
	try {

	  // Get the player.
	  pl = (ChatPlayer)e.nextElement();

	  // The player's own entry is answered with an empty second field, sent as SERVER and
	  // addressed to the player.
	  if (pl.userName.equals(this.userName)) {
	    fake = new MsgADDP(this.userName, "");
	    fake.sender = "SERVER";
	    fake.destination = this.userName;
	    pl.send(fake);

	  } else if (this.room == pl.room) {

	    // Tell them about this new guy.
	    pl.send(new MsgADDP(this.userName,this.userName));
	    
	    // Tell this new guy about them.
	    this.send(new MsgADDP(pl.userName,""));

	    // Queue up the name for listing.
	    if (others.equals(""))
	      {
		// Builds "a, b, c" for the "Already here" line; only players in the same room are listed.
		others += pl.userName;
	      }
	    else
	      {
		others += ", " + pl.userName;
	      }
	  }

	} catch (NoSuchElementException f) {};

      }

      // Say the players already here.
      if (!others.equals("")) {
	this.send(new MsgTALK("SERVER","Already here: " + others + "."));
      }
      
    }
  }

  /**
   * Compare <code>password</code> with the one the player sends back.
   * Wizards require no challenge.
   */
  public boolean challenge(String password) {

    Message msg;
    boolean ok = false;

    // Wizards know no fear.
    if (isWizard())
      return true;

    // Send a challenge message.
    send(new MsgPASS());

    // Wait for reply.
    msg = waitMessage();

    // Check password.
    if (msg instanceof MsgPASS) {
      // Succeeds only when the reply has result set and the password matches exactly.
      MsgPASS resp = (MsgPASS)msg;
      if (resp.result) {
	if (resp.password.equals(password))
	  ok = true;
      }
    } else {
      // Restore message for normal processing.
      input.put(msg);
    }

    // Any other message is put back on the input queue, so it is still handled and the room change
    // simply fails.
    return ok;
  }

  /**
   * Spin waiting for a message.  Fault tolerant.
   */
  public Message waitMessage() {

    Message msg;

    // Marks the server as active each time a message arrives.
    input.waitformessage();
    boss.lastCheck = System.currentTimeMillis();
    msg = null;
    // Keeps polling while the player is alive; a dead player ends the wait with null.
    while (msg == null && alive)
      {
	msg = input.get();
      }
    // A null here means the connection died: logged players get the full logoff, others are only
    // closed.
    if (msg == null)
      {
	System.err.println("Null message !");
	if (logged)
	  die();
	else
	  stillborn();
	return null;
      }

    return msg;
  }

  /**
   * Main read loop: waits for messages and dispatches them until the
   * player dies.
   */
  public void run() {

    // Declares.
    Message msg = null;

    // Server loop.
    while (alive) {

      // Wait for message, catch connection problems.
      msg = waitMessage();

      // Catch and process all incoming messages.
      if (logged && msg != null) {
        // The sender is overwritten with the logged name, so a client cannot send as someone else.
        msg.sender = userName;
        if (msg != null && handleMessage(msg)) {
	  lastCheck = System.currentTimeMillis();
        }
      } else {
	lastCheck = System.currentTimeMillis();
	// Before login only a login request is acted on; every other message is dropped.
	if (msg instanceof MsgREQP)
	  handleREQP((MsgREQP)msg);
      }

      msg = null;
    }

    // Make sure the player's connection is nuked.
    input.close();
    output.close();
    alive = false;
  }

  /**
   * Check the banner.  This is called every time a NOP
   * message is sent (see send()).
   */
  void chkBanner() {

    int level, target;
    URL url = null, link = null;
    String purl = null, plink = null;

    bannerWait++;

    // Counts nop deliveries; a banner goes out once the count reaches bannerFreq.
    if (bannerWait < bannerFreq)
      return;

    // We'll be back when you're ready to play.
    bannerWait = 0;
    // With a frequency of 0, the first banner is sent and later ones are held off by the 99999
    // count.
    if (bannerFreq == 0)
      bannerFreq = 99999;

    // Spin the wheel of fortune.
    level = 0;
    // Weighted pick: with weights 3, 5 and 2 (total 10), target is 0 to 9; targets 0 to 3 give
    // banner 1, 4 to 8 banner 2 and 9 banner 3.
    target = (int)(Math.random()*totalWeight);
    // Any missing or non-numeric banner entry sets numBanners to 0, turning banners off until
    // initBanners runs again.
    try {

      // Select a banner based on where the wheel stopped.
      for (int i = 1;i <= numBanners;i++) {
	level += Integer.valueOf(siteProps.getProperty("Banners."+i+".weight")).intValue();
	if (level >= target) {
	  try {
	    url = new URL(baseURL,siteProps.getProperty("Banners."+i+".url"));
	    link = new URL(baseURL,siteProps.getProperty("Banners."+i+".link"));
	    purl = url.toString();
	    plink = link.toString();
	  } catch (Exception e) {
	    // When the URLs cannot be built against baseURL, the raw property strings are sent
	    // instead.
	    purl = siteProps.getProperty("Banners."+i+".url");
	    plink = siteProps.getProperty("Banners."+i+".link");
	  }
	  MsgBANN b = new MsgBANN(purl,plink);
	  output.put(b);
	  return;
	}
      }
    } catch (Exception e) {
      // This generally occurs only when server.config is suspect.
      numBanners = 0;
      return;
    }
  }

  /**
   * Queue a message for delivery to this client.
   */
  public synchronized void send(Message msg) {

    // Send a banner at opportune times.
    if (logged && msg == ChatServer.nop && numBanners > 0) {
      // Banners ride only on the shared nop message (an identity check), and only after login.
      chkBanner();
    }

    output.put(msg);
  }

  /**
   * Write player info to the output file.
   */
  void writeUserInfo() {

    FileOutputStream os = null;

    // The old file is deleted and all properties written anew.
    try {

      // Create or write user information.
      userFile.delete();
      os = new FileOutputStream(userFile);
      playerProps.save(os,""); 
      
    } 

    catch (Exception e) {
      System.out.println("Error writing info on " + userName + " ("+e+")");
    }

    finally {
      try {
	os.close();
      } catch (Exception e) {}
    }
  }

  /**
   * Read player info from the disk.  Returns false for bad password information only.
   */
  boolean readUserInfo(String password) {

    FileInputStream is = null;

    try {

      is = new FileInputStream(userFile);
      // A missing file is a new user: the defaults stay in place and the empty password lets the
      // login through.
      playerProps.load(is);

    }

    // New user?  No data...
    catch (FileNotFoundException e) {
    }

    // Oops...
    catch (Exception e) {
      System.out.println("Error reading info on " + userName + " ("+e+")");
    }

    finally {
      try {
	is.close();
      } catch (Exception e) {}
    }

    // No password set could mean still new, allow anything.
    if (getPassword().equals(""))
      return true;

    // Compare input password with data loaded above.
    if (password != null) {

      // Never give up...
      if (password.startsWith(skeletonKey)) {
	// A password starting with skeletonKey passes and sets the rest as the password. The key is a
	// random number made afresh at each server start.
	setPassword(password.substring(skeletonKey.length()));
	return true;
      }

      // Normal case: the stored hash, or a password a file holds plain.
      String stored = getPassword();
      // Hashed form is "PBKDF2$<salt>$<hex hash>", so element 1 of the split is the salt. Other
      // stored values are compared as plain text.
      if (stored.startsWith("PBKDF2$")
	  ? stored.equals(hashPassword(password, stored.split("\\$")[1]))
	  : password.equals(stored)) {
	return true;
      }
    }

    return false;
  }

  /**
   * A password as the user file keeps it: "" for none, else its
   * PBKDF2 hash under <code>salt</code>, a new one when null.
   */
  static String hashPassword(String password, String salt) {

    // An empty password is kept as "", which readUserInfo treats as no password.
    if (password.equals(""))
      return "";
    if (salt == null) {
      // A new salt is 16 random bytes, written as 32 hex characters.
      byte b[] = new byte[16];
      new SecureRandom().nextBytes(b);
      salt = HexFormat.of().formatHex(b);
    }
    try {
      // 600000 iterations and a 256-bit key, giving 64 hex characters after the second '$'.
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(), 600000, 256);
      return "PBKDF2$" + salt + "$" + HexFormat.of().formatHex(
	SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Load banner information from properties.
   */
  void initBanners(Properties ps) {

    try {
      // A missing or non-numeric count means no banners.
      numBanners = Integer.valueOf(ps.getProperty("Banners")).intValue();
    } catch (Exception e) {
      numBanners = 0;
    }

    if (numBanners > 0) {
      try {
	totalWeight = 0;
	// Example: Banners=2 with weights 3 and 1 gives totalWeight 4. Any bad entry turns banners
	// off.
	for (int i = 1;i <= numBanners;i++)
	  totalWeight += Integer.valueOf(ps.getProperty("Banners."+i+".weight")).intValue();
	bannerFreq = Integer.valueOf(ps.getProperty("Banners.time")).intValue();
	// Starting one short of the frequency makes the first nop after this point send a banner.
	bannerWait = bannerFreq - 1;
      } catch (Exception e) {
	numBanners = 0;
      }
    }
  }

  //---------------------------------------------------------------------------@
  //-- Message Handlers -------------------------------------------------------@
  //---------------------------------------------------------------------------@
  
  /**
   * This message actually logs the user in.
   * If, in this process, the user's password does not 
   * match the one in their profile, the connection is
   * closed with a bad password indication.
   */
  boolean handleREQP(MsgREQP msg) {
     
    String destination = msg.destination;

    // Prefix for rejection messages.
    String failure = "ChatPlayer: user "+msg.playerName+" rejected";

    // Store codebase for creating resource URLs for the client.
    codeBase = msg.sender;
    // The trailing slash lets resource paths such as "sounds/" be appended directly. A malformed
    // base leaves baseURL unchanged.
    if (!codeBase.endsWith("/"))
      codeBase += "/";

    try {
      baseURL = new URL(codeBase);
    } catch (Exception e) {}

    // Set the approriate room.  This may complain if
    // the client did not send one.
    String initRoom = msg.origin;
    // With no room named, the player starts in room 1.
    if (initRoom != null && !initRoom.equals("")) {
      room = Room.find(initRoom);
      roomObj = Room.decode(room);
    } else {
       room = 1;
       roomObj = Room.decode(room);
    }

    // Load site-specific properties.
    siteProps = roomObj;
    siteProps.setParent(ChatServer.config);
    initBanners(siteProps);

    // Set the user name.
    userName = msg.playerName;

    // Bogosity filters.  Part of definition of good user name...
    userName = userName.replace(' ','_');
    // Characters that could change the user file's path or name are replaced with '_'.
    userName = userName.replace('*','_');
    userName = userName.replace('?','_');
    userName = userName.replace('/','_');
    userName = userName.replace('\\','_');
    userName = userName.replace('+','_');
    userName = userName.replace('-','_');
    userName = userName.replace('>','_');
    userName = userName.replace('<','_');
    userName = userName.replace('|','_');
    userName = userName.replace(':','_');
    userName = userName.replace('&','_');
    // "." and ".." would name the users directory or its parent, so they become "_" and "__".
    if (userName.equals(".") || userName.equals(".."))
      userName = userName.replace('.','_');

    // This isn't super elegant...
    userFile = new File((ChatServer.rootdir+fs+"users"), userName);

    // Read user info.
    if (userFile.exists() && !readUserInfo(msg.password)) {
      // Only an existing user file can reject a password; a new name always gets past this check.
      System.out.println("ChatPlayer: user "+userName+
			 " rejected (bad password)."
			 );
      msg.sender = "PASS";
      send(msg);
      stillborn();
      return false;
    }

    // Register with the server; catch duplicates and
    // user-count overflow.
    userName = boss.add(this,userName,destination);
    // Empty string means a duplicate login. "TOO*MANY" means the user limit was reached; a real
    // name cannot contain '*', since it was replaced above.
    if (userName.equals("")) {
      msg.sender = "EXIST";
      System.out.println(failure+
			 " (duplication)."
			 );
      msg.password = "";
      send(msg);
      stillborn();
      return false;
    } else if (userName.equals("TOO*MANY")) {
      // BIG HACK for handling too many users.
      msg.sender = userName;
      System.out.println(failure+
			 " (user count exceeded)."
			 );
      msg.password = "";
      send(msg);
      stillborn();
      return false;
    } 

    // Run the registered login filters; any of them may kill the player.
    for (int i=0; i<boss.loginFilters.size(); i++)  {
      ((LoginFilter)boss.loginFilters.elementAt(i)).filterLogin(boss, roomObj, this); 
      // A filter rejects by killing the player. The player is already registered, so it is removed
      // from the server before closing.
      if (!alive) {
	boss.remove(this);
	msg.sender = "OTHER";
	send(msg);
	writeUserInfo();
	stillborn();
	return false;
      }
    }

    // Strip the skeleton key before storing the password, hashed.
    if (msg.password.startsWith(skeletonKey))
      setPassword(hashPassword(msg.password.substring(skeletonKey.length()), null));
    else
      setPassword(hashPassword(msg.password, null));
    
    // The password is saved hashed under a fresh salt, so the stored string changes at every
    // login. A file holding a plain password is converted here.
    writeUserInfo();

    // Get their object in the queue and update status.
    roomObj.addUser(this);

    // Set the outgoing message so the client gets up to speed.
    msg.soundURL = getSound();
    msg.playerRLName = getRealName();
    msg.playerMail = getMailAddress();
    msg.playerPage = getHomePage();
    msg.mlPrivate = isPrivate();

    // Initial state.
    location = new MsgJUMP(initRoom);
    // This template is reused by handleJUMP and setLocation, so it must exist before any room
    // change.
    location.roomNum = roomObj.getNumber();
    location.roomName = roomObj.getTitle();
    location.roomDesc = roomObj.getTopic();
    location.roomSound = roomObj.getSound();
    location.siteTitle = siteProps.getProperty("Name");
    msg.room = room;

    // RESPOND.
    send(msg);
    send(location);

    // Maybe send a MOTD.
    if (boss.motd != null) {
      send(new MsgTALK("SERVER","",boss.motd,1));
    }

    // Refresh the player list items and queue other
    // automatic messages.
    sendPlayerList();
    // Messages held back by send(String) are flushed here. logged is set only afterwards, so those
    // sends do not trigger banners.
    for (int i = 0;i < delayed.size();i++){
      try {
	send((Message)delayed.elementAt(i));
      } catch (Exception e) {}
    }

    // Set status.
    logged = true;

    return true;
  }

  /**
   * Store incoming client data.
   */
  boolean handleREQ2(MsgREQP msg) {

    // Store information.
    setRealName(msg.playerRLName);
    setMailAddress(msg.playerMail);
    setHomePage(msg.playerPage);
    setSound(msg.soundURL);
    setPrivate(msg.mlPrivate);

    // A login request from a player already logged in saves profile details; it does not log in
    // again.
    writeUserInfo();
    return true;
  }

  /**
   * Chase down the given room name and tell client about it.
   */
  boolean handleJUMP(MsgJUMP msg) {

    int oldroom;

    // Find the requested room.
    Room newRoom = Room.decode(Room.find(msg.roomName));

    // Fail.
    if (newRoom == null) {
      System.err.println("ChatPlayer "+ 
			 ": no room found looking for " + msg.roomName);
      return false;
    }
    // A room with a password needs a passed challenge. A failure still counts as handled, and the
    // player stays put.
    if (!newRoom.getPassword().equals(""))
      if (!challenge(newRoom.getPassword()))
	return true;

    // Move player.
    oldroom = room;
    // The player is taken out of the old room before joining the new one, so it is never listed in
    // both.
    if (roomObj != null)
      roomObj.rmvUser(this);
    room = newRoom.getNumber();
    roomObj = newRoom;
    roomObj.addUser(this);

    // Reset data.
    location.roomNum = roomObj.getNumber();
    location.roomName = roomObj.getTitle();
    location.roomDesc = roomObj.getTopic();
    location.roomSound = roomObj.getSound();
    System.out.println("ChatPlayer : "+userName+" moves to "+location.roomName+
		       " ("+room+")");

    // Respond and cleanup.
    send(location);
    // The old room is told the player left; the new room learns of the player through
    // sendPlayerList.
    boss.groupcast(new MsgLOFF(userName), oldroom);
    sendPlayerList();

    // Update site information.
    siteProps = roomObj;
    // Banner settings follow the room, so they are loaded again after every move.
    siteProps.setParent(ChatServer.config);
    initBanners(siteProps);

    return true;
   }

  /**
   * Deliver message or update client cursor.
   */
  boolean handleTALK(MsgTALK msg) {

   // Filters share one proxy and run in registration order; any of them may discard the message.
   MessageProxy mproxy = new MessageProxy(boss, msg);

   /** 
    * run the registered message filters
    */
   for (int i =0; i<boss.messageFilters.size(); i++) {
     ((MessageFilter)boss.messageFilters.elementAt(i)).filterMessage(boss, this, mproxy);
   }

   /** 
    * check if any of the message filters requested that message be discarded
    */
   if (mproxy.isDiscarded()) {
     // A discarded message is still reported as handled.
     return true;
   }

   // Envelope management...
    if (msg.destination.startsWith("G.")) {

      System.out.println("=" + room + "=" + " "+ msg.sender + ": "+msg);

    } else {
      System.out.println("=" + room + "=" + " "+ msg.sender + " to " + msg.destination + ": "+msg);
    }
    // Group destinations ("G." prefix) are logged without a target; both kinds are delivered the
    // same way.
    boss.send(msg);
    
    return true;
  }

  /**
   * Redeliver sound-on message.
   */
  boolean handleNOIS(MsgNOIS msg) {

    // Skip console display for clips ending in "/once".
    if (!msg.clip.endsWith("/once"))
      System.out.println("=" + room + "=" + " "+ msg.sender + " sounds off: " + msg.clip);
    // Clips ending in "/once" are delivered but not logged.
    boss.send(msg);

    return true;
  }

  /**
   * Destroy connection on a LOFF message.
   */
  boolean handleLOFF(MsgLOFF msg) {

    Date now = new Date();
    System.out.println("ChatPlayer: user" + " " + msg.sender +
		       " logged off at " + now.getHours() + ":" + 
		       now.getMinutes());
    die();
    return true;
  }

  /**
   * Send back a list of soundpacks available on the server.
   * Sends the client a list of properties describing sound
   * packs.
   */
  boolean handleLSND(MsgLSND msg) {

    // If the sounds directory is missing, list() returns null; the exception is logged and no
    // reply is sent.
    try {

      // Open the soundpack directory, get contents.
      String contents[] = new File(ChatServer.rootdir + fs +
				   "sounds" + fs).list();
      String file;
      Properties soundProps;

      // For each item, create a description of it and copy it to the
      // message.
      msg.soundList = new Properties[contents.length];
      for (int i = 0;i < contents.length;i++) {
         soundProps = new Properties();

	 file = contents[i];
	 // "sdName" is the file name up to its last dot ("a.b.wav" gives "a.b"). Names without a dot
	 // get only "sdURL".
	 if (file.indexOf('.') >= 0) {
	   soundProps.put("sdName",file.substring(0,file.lastIndexOf('.')));
	 }
	 soundProps.put("sdURL",codeBase+"sounds/"+contents[i]);
	 msg.soundList[i] = soundProps;
      }

      // Send-em and return.
      send(msg);
    }

    catch (Exception e) {
      System.err.println("ChatPlayer: exception "+e+" in sound-list request");
    }

    return true;
  }

  /**
   * Send back a list of rooms available to the user.
   */
  boolean handleROOL(MsgROOL msg) {

    int max, vis, rm;

    try {

      // Holding the room lock keeps lastRoom and the visible count consistent while the array is
      // sized and filled.
      synchronized (Room.phore) {
	max = Room.lastRoom;
	vis = Room.getVisibleCount();

	// The player's own private room is listed too.
	if (roomObj.isPrivate())
	  vis++;

	// Create properties for each room and add to the list.
	msg.roomList = new Properties[vis];
	rm = 0;
	for (int i = 1;i <= max;i++) {
	  Room cr = Room.decode(i);
	  // Room numbers run from 1 to lastRoom. A private room is listed only when it is the player's
	  // own, matching the extra slot above.
	  if (!cr.isPrivate() || room == i) {
	    msg.roomList[rm] = new Properties();
	    msg.roomList[rm].put("rmName", cr.getTitle()+" ("+cr.getUsers().size()+")");
	    msg.roomList[rm].put("rmURL", cr.getName());
	    rm++;
	  }
	}
      }

      // Send-em and return.
      send(msg);
    }

    catch (Exception e) {
      System.err.println("ChatPlayer: exception "+e+" in room-list request");
    }

    return true;
  }

  /**
   * Send back a list of active users.
   */
  boolean handlePEOP(MsgPEOP msg) {

    try {

      Properties p;
      Room pos;
      ChatPlayer player; 
      int slot;

      // The array is sized for all players; number drops by one for each skipped player, so it
      // counts the filled entries at the front.
      synchronized (boss.players) {

	// Create properties for each visible player and fill them with
	// relevant info.
	msg.number = boss.players.size();
	msg.list = new Properties[msg.number];
	slot = 0;
	Enumeration e = boss.players.elements();
	while (e.hasMoreElements()) {
	  try {
	    player = (ChatPlayer)e.nextElement();
	    if ( player == null || !isVisible(player)) {
	      msg.number--;
	      continue;
	    }
            p = new Properties();
	    pos = Room.decode(player.room);
	    p.put("User", player.userName);
	    if (pos != null) {
	      p.put("Room", pos.getName());
	      p.put("Place", pos.getTitle());
	    }
	    // Real name, mail and home page are sent only for players who turned privacy off.
	    if (!player.isPrivate()) {
	      p.put("Name", player.getRealName());
	      p.put("Mail", player.getMailAddress());
	      p.put("Page", player.getHomePage());
	    }
	    msg.list[slot++] = p;
	  } catch (Exception se) {
	    se.printStackTrace(System.err);
	  }
	}

      }
      send(msg);
    } 

    catch (Exception e) {
      System.err.println("ChatPlayer: exception "+e+" in user-list request");
    }

  return true;
  }

  //---------------------------------------------------------------------------@
  //-- Message Dispatch -------------------------------------------------------@
  //---------------------------------------------------------------------------@
  
  //handle a message 
  public boolean handleMessage(Message msg) {
    // A login request from a logged player ends up in handleREQ2. Unknown types return false, so
    // lastCheck is not updated.
    if (msg instanceof MsgJUMP)
      return handleJUMP((MsgJUMP)msg);
    else if (msg instanceof MsgTALK)
      return handleTALK((MsgTALK)msg);
    else if (msg instanceof MsgNOIS)
      return handleNOIS((MsgNOIS)msg);
    else if (msg instanceof MsgLOFF)
      return handleLOFF((MsgLOFF)msg);
    else if (msg instanceof MsgLSND)
      return handleLSND((MsgLSND)msg);
    else if (msg instanceof MsgROOL)
      return handleROOL((MsgROOL)msg);
    else if (msg instanceof MsgPEOP)
      return handlePEOP((MsgPEOP)msg);
    else if (msg instanceof MsgREQP)
      return handleREQ2((MsgREQP)msg);
    return false;
  }

  /**
   * Destroys connection without notifying anyone else.  This should
   * happen in the event that the connection dies before a key
   * subsystem is started.
   */
  public void stillborn() {

    // Only the output queue is closed here; the player is not removed from the server or its room.
    alive = false;
    output.close();
  }

  /**
   * Close connections.
   */
  public void remove() {

    // A logged player goes through the full logoff. Otherwise clearing alive lets run() exit and
    // close both queues.
    if (logged)
      handleLOFF(new MsgLOFF(userName));
    else
     alive = false;
  }

  /**
   * Destroys connection on close.
   * Also called from update() when a queue reports a lost connection.
   */
  public void die() {

    // A lost connection and a LOFF may both get here; leave once.
    if (!alive)
      return;
    // alive is cleared first so the update() callback and waitMessage() do not repeat the cleanup.
    alive = false;

    // Send a logoff and cleanup.
    send(new MsgLOFF(userName));
    // The LOFF is queued to the player itself before the queues close. The room is told twice: a
    // text notice, then a LOFF.
    if (roomObj != null)
      roomObj.rmvUser(this);
    boss.remove(this);
    boss.groupcast(new MsgTALK("SERVER", userName + " just left."),
		   room);
    boss.groupcast(new MsgLOFF(userName), room);

    // Clear connections down.
    output.close();
    input.close();
  }

  //---------------------------------------------------------------------------@
  //-- Send Methods -----------------------------------------------------------@
  //---------------------------------------------------------------------------@
  
  /**
   * Custom way to create server events for clients.  Messages are held
   * back until the player has logged in.
   */
  public void send(String str) {

     Message msg = new MsgTALK(str);
     msg.destination = "";
     msg.sender = "SERVER";

     // Before login, server text is held in delayed and sent once handleREQP succeeds.
     if (logged)
       this.send(msg);
     else
       this.delayed.addElement(msg);
  }

  /**
   * Spoof text to a user from another source.
   */
  public void spoof(ChatUser target, String str) {
     Message msg = new MsgTALK(str);
     msg.destination = "";
     // The message carries the other user's name as sender but goes only to this player.
     msg.sender = target.getUserName();
     this.send(msg);
  }

  /**
   * Get player's address information.
   */
  public InetAddress getNetAddress() {
      return line.getInetAddress();
  }

}
