/*
 * Carries a player's name and the routing fields; the name is encoded ahead of sender and
 * destination.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * active player notification
 */

public class MsgADDP extends Message {

    public String playerName;

    public int posx, posy;

    public MsgADDP() {
        playerName = "";
    }

    /**
     * sender stays the empty string set by the base constructor.
     */
    public MsgADDP(String playerName, String destination) {
        this.playerName = playerName;
        this.destination = destination;
    }

    /**
     * posx and posy are neither read nor written here, so they never cross the network.
     */
    void getData(DataInputStream input) throws IOException {
        playerName = getString(input);
        super.getData(input);
    }

    void sendData(DataOutputStream output) throws IOException {
        putData(output, playerName);
        super.sendData(output);
    }

}
