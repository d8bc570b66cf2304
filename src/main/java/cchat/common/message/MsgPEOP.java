/*
 * Lists a channel's occupants as Properties tables: the routing fields, then a count, then one
 * EOP-ended table per occupant.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * List of occupants in a channel
 */

public class MsgPEOP extends Message {

    public int number;

    public Properties[] list;

    public MsgPEOP() {
        number = 0;
        list = null;
    }

    void getData(DataInputStream input) throws IOException {
        super.getData(input);

        number = getInt(input);
        // A count of zero or less leaves list null.
        if (number > 0) {
            list = new Properties[number];
            for (int i = 0; i < number; i++)
                list[i] = getProperties(input);
        }
    }

    void sendData(DataOutputStream output) throws IOException {
        super.sendData(output);
        // The count written is number, not list.length, and number tables are written, so when
        // list is set number must not exceed its length.
        if (list != null) {
            putData(output, number);
            for (int i = 0; i < number; i++)
                putData(output, list[i]);
        } else
            putData(output, 0);
    }

}
