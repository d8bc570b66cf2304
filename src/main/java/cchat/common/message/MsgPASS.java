/*
 * Carries a password and a boolean result, written in that order ahead of the routing fields and
 * read back the same way.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * password check message.
 */

public class MsgPASS extends Message {

    public String password;

    public boolean result;

    /**
     * Starts with an empty password and a false result, so a fresh message encodes without nulls.
     */
    public MsgPASS() {
        password = "";
        result = false;
    }

    void getData(DataInputStream input) throws IOException {
        password = getString(input);
        result = getBool(input);
        super.getData(input);
    }

    void sendData(DataOutputStream output) throws IOException {
        putData(output, password);
        putData(output, result);
        super.sendData(output);
    }

}
