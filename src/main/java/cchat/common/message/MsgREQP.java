/*
 * Carries a player's profile: origin, room number, name, real name, mail address, home page,
 * password, avatar and sound addresses, and a privacy flag. These go out in exactly that order
 * before the routing fields, and getData reads them back in the same order, so adding a field
 * means changing both methods at the same place.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * player information message
 */

public class MsgREQP extends Message {

    public String origin;

    public int room;

    public String playerName, playerRLName, playerMail, playerPage, password;

    public String avatarURL, soundURL;

    public boolean mlPrivate;

    /**
     * All strings start empty so putData never meets a null; mlPrivate starts true and room stays
     * 0.
     */
    public MsgREQP() {
        origin = "";
        playerName = "";
        playerRLName = "";
        playerMail = "";
        playerPage = "";
        password = "";
        avatarURL = "";
        soundURL = "";

        mlPrivate = true;
    }

    /**
     * Only sender is set here; destination stays empty.
     */
    public MsgREQP(String sender) {
        this();
        this.sender = sender;
    }

    void getData(DataInputStream input) throws IOException {
        origin = getString(input);
        room = getInt(input);
        playerName = getString(input);
        playerRLName = getString(input);
        playerMail = getString(input);
        playerPage = getString(input);
        password = getString(input);
        avatarURL = getString(input);
        soundURL = getString(input);
        mlPrivate = getBool(input);
        super.getData(input);
    }

    void sendData(DataOutputStream output) throws IOException {
        putData(output, origin);
        putData(output, room);
        putData(output, playerName);
        putData(output, playerRLName);
        putData(output, playerMail);
        putData(output, playerPage);
        putData(output, password);
        putData(output, avatarURL);
        putData(output, soundURL);
        putData(output, mlPrivate);
        super.sendData(output);
    }

}
