package cchat.server;

import cchat.api.ChatAPI;
import cchat.api.ChatMessage;
import cchat.common.message.MsgTALK;

import java.util.Properties;

/**
 * A <code>MessageProxy</code> shows a TALK message to the message
 * filters and records whether one of them discarded it.
 *
 * @see cchat.api.MessageFilter
 */
public class MessageProxy implements ChatMessage {

  /**
   * The server the message passes through.
   */
  ChatServer boss;

  /**
   * The message itself.
   */
  MsgTALK msg;

  /**
   * Has a filter discarded the message?
   */
  boolean discarded;

  /**
   * Data the filters keep with the message.
   */
  Properties data = new Properties();

  public MessageProxy(ChatServer boss, MsgTALK msg) {
    this.boss = boss;
    this.msg = msg;
  }

  public String getText() {
    return msg.speech;
  }

  public void setText(String text) {
    // Writes into the message itself, so the new text is what gets delivered.
    msg.speech = text;
  }

  /**
   * The sending user.
   */
  public ChatAPI getSender() {
    return boss.findUser(msg.sender);
  }

  /**
   * The sender's room for group messages, else the named user.
   */
  public ChatAPI getDestination() {
    // A group message names its room through the sender, as ChatServer.send routes it.
    if (msg.destination.startsWith("G."))
      return boss.findUser(msg.sender).getLocation();
    return boss.findUser(msg.destination);
  }

  /**
   * Take back a discard.
   */
  public void promote() {
    // Filters share one flag, so whichever of discard and promote is called last decides.
    discarded = false;
  }

  public void discard() {
    discarded = true;
  }

  public boolean isDiscarded() {
    return discarded;
  }

  public Properties getData() {
    return data;
  }

  /**
   * Nothing to store: the message lives only while it is delivered.
   */
  public void saveData() {
  }
}
