/*
 * Describes a room: site title, sound, description, name, a privacy flag and a room number. On the
 * wire the four strings come first, then the flag, the number and the base routing fields; getData
 * and sendData must keep that order.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * room information message.
 */

public class MsgJUMP extends Message {

    public String siteTitle;

    public String roomSound, roomDesc, roomName;

    public boolean priv;

    public int roomNum;

    /**
     * Defaults give room number 1 and a public room, and no null strings, so an unfilled message
     * still encodes.
     */
    public MsgJUMP() {
        siteTitle = "";
        roomSound = "";
        roomDesc = "";
        roomName = "";
        roomNum = 1;

        priv = false;
    }

    /**
     * Every other field keeps the default from the no-argument constructor.
     */
    public MsgJUMP(String roomName) {
        this();
        this.roomName = roomName;
    }

    void getData(DataInputStream input) throws IOException {
        siteTitle = getString(input);
        roomSound = getString(input);
        roomDesc = getString(input);
        roomName = getString(input);
        priv = getBool(input);
        roomNum = getInt(input);
        super.getData(input);
    }

    void sendData(DataOutputStream output) throws IOException {
        putData(output, siteTitle);
        putData(output, roomSound);
        putData(output, roomDesc);
        putData(output, roomName);
        putData(output, priv);
        putData(output, roomNum);
        super.sendData(output);
    }

}
