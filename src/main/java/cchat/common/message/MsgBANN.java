/*
 * Carries two strings, a banner address and a link address, written in that order ahead of sender
 * and destination.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * server banner message.
 */

public class MsgBANN extends Message {

    public String bannURL;

    public String linkURL;

    public MsgBANN() {
        bannURL = "";
        linkURL = "";
    }

    /**
     * Arguments are stored as given; putData needs them to be non-null when the message is
     * written.
     */
    public MsgBANN(String bannURL, String linkURL) {
        this.bannURL = bannURL;
        this.linkURL = linkURL;
    }

    void getData(DataInputStream input) throws IOException {
        bannURL = getString(input);
        linkURL = getString(input);
        super.getData(input);
    }

    void sendData(DataOutputStream output) throws IOException {
        putData(output, bannURL);
        putData(output, linkURL);
        super.sendData(output);
    }

}
