/*
 * Logoff notice with no fields of its own; only sender and destination are sent.
 */
package cchat.common.message;

/**
 * logoff notification
 */

public class MsgLOFF extends Message {

    public MsgLOFF() {
    }

    public MsgLOFF(String sender) {
        this.sender = sender;
    }

}
