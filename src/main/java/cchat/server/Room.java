/*
 * Keeps the server's chat rooms in a shared registry: a list of rooms in creation order, plus a
 * table from room name to list position. Room numbers start at 1, so room n sits at position n-1.
 * init fills the registry from data/channels.cfg, with each room holding its settings as string
 * properties, and saveData writes all rooms back to that file. Room creation, renaming and
 * membership changes all synchronize on one shared lock, and send and spoof deliver a talk message
 * to every member.
 */
package cchat.server;

import cchat.api.ChatChannel;
import cchat.api.ChatUser;
import cchat.common.message.Message;
import cchat.common.message.MsgTALK;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Room extends MetaProperties
    implements ChatChannel
{
    /**
     * Rooms in creation order; index maps a room name to its 0-based position in this list, so the
     * room numbered 3 is list.elementAt(2).
     */
    static Vector     list  = new Vector();
    static Hashtable  index = new Hashtable();

    /**
     * Count of registered rooms, which is also the number given to the newest room and the bound
     * of the loops in saveData and getVisibleCount.
     */
    static int        lastRoom = 0;
    /**
     * Shared monitor for the registry and the member lists; getLock hands it to callers that need
     * to hold it across several calls.
     */
    static Object     phore = new Object();
    /**
     * Set by init and reused by saveData, so init must run before any save.
     */
    static File       chanFile;

    String            name;
    int               number;
    Vector            users = new Vector();

        /**
         * Parses an ini-style file: blank lines and lines starting with # are skipped, a [name]
         * line selects or creates a room, and key=value lines go into the current room. It does
         * not take the lock.
         */
        public static void init(File root)
    throws FileNotFoundException,
           IOException
    {
         Room cur;

              cur = null;
        chanFile = new File(new File(root,"data"),"channels.cfg");
         String            s;
         DataInputStream   dis;

         dis = new DataInputStream
               (new FileInputStream(chanFile));
          while(dis.available() > 0)
          {
              s = dis.readLine().trim();
              if(s.equals("") || s.startsWith("#"))
                  continue;

              if(s.startsWith("[") && s.endsWith("]"))
              {
                  s = s.substring(1,s.length()-1);
                  // A name seen again reuses its room, so settings from repeated sections merge
                  // and later values win.
                  if(index.get(s) == null)
                  {
                      lastRoom++;
                         cur = new Room(s,lastRoom);
                    list.addElement(cur);

                    // Stores the 0-based position: for the first room lastRoom is 1 and the index
                    // gets 0.
                    index.put(s,new Integer(lastRoom-1));
                  }
                  else
                  {
                      try
                      {
                          cur = (Room)list.elementAt(((Integer)index.get(s)).intValue());
                      }
                      catch(Exception e)
                      {
                      }
                  }
                  continue;
              }

              // Lines before any section are dropped, as are lines with no = or with = first. The
              // split is at the first =, so Topic=a=b gives key Topic and value a=b.
              if(cur != null)
                 if(s.indexOf("=") > 0)
                    cur.put(s.substring(0,s.indexOf("=")),
                            s.substring(s.indexOf("=")+1));
          }
        dis.close();
    }

    public void saveData()
    {
        try
        {
               PrintStream    ps;
              Room            cur;

            ps = new PrintStream
            (new FileOutputStream(chanFile), false, "ISO-8859-1");
            // Rewrites the whole file from every room in list order, so rooms with the same name
            // appear once each. Values are written raw, as init reads them.
            for(int i = 0; i < lastRoom; i++)
            {
                // Rooms are read by position, so a name whose slot was replaced by the public
                // constructor saves the newer object's settings.
                cur = (Room)list.elementAt(i);
                ps.println("["+cur.getName()+"]");

                 for(Enumeration e = cur.keys(); e.hasMoreElements(); )
                 {
                     String key = (String)e.nextElement();
                     ps.println(key+"="+cur.get(key));
                 }
             }
              ps.close();
         }
        catch(Exception e)
        {
             System.err.println("ChatServer: error while updating channels list");
             e.printStackTrace(System.err);
       }
   }

    public static Object getLock()
    {
        return(phore);
    }

    /**
     * Converts a name to its 1-based room number. An unknown name yields 1, the number of the
     * first room.
     */
    public static int find(String name)
    {
        Integer ret = (Integer)index.get(name);

        if(ret != null)
            return(ret.intValue()+1);

        return(1);
    }

    /**
     * Inverse of find: num 3 reads list position 2, and an out-of-range number is caught and gives
     * null.
     */
    public static Room decode(int num)
    {
        try
        {
            return((Room)list.elementAt(num-1));
        }
        catch(Exception e)
        {
        }

        return(null);
    }

    public static int getCount()
    {
        return(lastRoom);
    }

        /**
         * Counts rooms whose Private property is not true; a failure on one slot skips it without
         * stopping the count.
         */
        public static int getVisibleCount()
    {
        int i, ret;

        ret=0;
        for(i=0; i < lastRoom; i++)
        {
            try
            {
                if(!((Room)list.elementAt(i)).isPrivate())
                    ret++;
            }
            catch(Exception e)
            {
            }
        }
        return(ret);
    }

    /**
     * Used only by init, which does the list and index bookkeeping itself.
     */
    private Room(String name,int num)
    {
        this.name = name;
        this.number = num;
    }

    public Room(String name)
    {
      synchronized(phore)
      {
        this.name = name;

        // A new name is appended and numbered. An existing name has its list slot replaced by this
        // object, so the index still points at the old position.
        if(index.get(name) == null)
        {
            lastRoom++;

            this.number = lastRoom;

            list.addElement(this);
            index.put(name,new Integer(lastRoom-1));
        }
        else
            list.setElementAt(this,((Integer)index.get(name)).intValue());
       }
    }

    public int getNumber()
    {
        return(number);
    }

    /**
     * Adds u only if no equal user is already a member, so repeated joins leave one entry.
     */
    public void addUser(ChatUser u)
    {
      synchronized(phore)
      {
        int offset;

           offset = users.indexOf(u);
          if(offset < 0)
              users.addElement(u);
      }
    }

    public void rmvUser(ChatUser u)
    {
      synchronized(phore)
      {
         users.removeElement(u);
    }
    }

    public String getName()
    {
        return(name);
    }

     public String getTitle()
     {
         String ret;

        ret = getProperty("Title");
        if(ret == null)
             ret = "";

         return(ret);
     }

    public String getTopic()
    {
         String ret;

        ret = getProperty("Topic");
        if(ret == null)
             ret = "";

         return(ret);
     }

    public String getSound()
    {
         String ret;

        ret = getProperty("Sound");
        if(ret == null)
             ret = "";

         return(ret);
     }

    public String getPassword()
    {
         String ret;

        ret = getProperty("Password");
        if(ret == null)
             ret = "";

         return(ret);
     }

    /**
     * A missing or empty Private value counts as false. Boolean.valueOf gives true only for true
     * in any letter case, so yes reads as false.
     */
    public boolean isPrivate()
    {
         String ret;

        ret = getProperty("Private");
        if(ret == null || ret.equals(""))
             ret = "false";

         return(Boolean.valueOf(ret).booleanValue());
     }

    public boolean isFiltered()
    {
         String ret;

        ret = getProperty("Filter");
        // Unlike Private, a missing or empty Filter value defaults to true.
        if(ret == null || ret.equals(""))
             ret = "true";

         return(Boolean.valueOf(ret).booleanValue());
     }

    /**
     * The index follows the new name, so find and createChannel see the room under it.
     */
    public void setName(String val)
    {
        if(val != null)
          synchronized(phore)
          {
             // Moves the old name's position to the new name in one step under the lock.
             index.put(val,index.remove(name));
             this.name = val;
          }
    }

    public void setTitle(String val)
    {
         if(val == null)
             put("Title","");
         else
             put("Title",val);
     }

    public void setTopic(String val)
    {
         if(val == null)
             put("Topic","");
         else
             put("Topic",val);
     }

    public void setSound(String val)
    {
         if(val == null)
             put("Sound","");
         else
             put("Sound",val);
     }

    public void setPassword(String val)
    {
         if(val == null)
             put("Password","");
         else
             put("Password",val);
     }

    public void setPrivate(boolean tf)
    {
         put("Private",""+tf);
     }

    public void setFiltered(boolean tf)
    {
         put("Filter",""+tf);
     }

    /**
     * Returns the member vector itself, so callers see and affect later joins and leaves.
     */
    public Vector getUsers()
    {
        return(users);
    }

    /**
     * Sends one MsgTALK from SERVER, with an empty destination, to every member.
     */
    public void send(String msg)
    {
         Message      m;

          m = new MsgTALK(msg);
        m.destination = "";
        m.sender      = "SERVER";

        ChatPlayer    cplay;

         for(int i = 0; i < getUsers().size(); i++)
         {
             // A member that is not a ChatPlayer, or whose send throws, is skipped and the loop
             // goes on.
             try
             {
                  cplay = (ChatPlayer)getUsers().elementAt(i);

                cplay.send(m);
              }
              catch(Exception e)
             {
              }
         }
    }

    /**
     * Works as send does, but the message carries u's user name as sender, so members see it as
     * said by u.
     */
    public void spoof(ChatUser u,String msg)
    {
         Message      m;

          m = new MsgTALK(msg);
        m.destination = "";
        m.sender      = u.getUserName();

        ChatPlayer    cplay;

         for(int i = 0; i < getUsers().size(); i++)
         {
             try
             {
                  cplay = (ChatPlayer)getUsers().elementAt(i);

                cplay.send(m);
              }
              catch(Exception e)
             {
              }
         }
    }

    /**
     * Room is itself the Properties object holding its settings, so this returns the live
     * settings.
     */
    public Properties getData()
    {
        return(this);
    }
}
