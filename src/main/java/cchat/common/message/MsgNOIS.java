/*
 * Asks for a sound clip to be played; the clip string is encoded before sender and destination.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Message to play a sound clip
 */

public class MsgNOIS extends Message {

    public String clip;

    public MsgNOIS() {
        clip = "";
    }

    /**
     * sender and destination stay empty from the base constructor.
     */
    public MsgNOIS(String clip) {
        this.clip = clip;
    }

    void getData(DataInputStream input) throws IOException {
        clip = getString(input);
        super.getData(input);
    }

    void sendData(DataOutputStream output) throws IOException {
        putData(output, clip);
        super.sendData(output);
    }

}
