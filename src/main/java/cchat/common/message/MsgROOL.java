/*
 * Carries the list of rooms, one Properties table per room. The routing fields go first, then a
 * count taken from roomList.length, then each table ended by EOP.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * list of rooms
 */

public class MsgROOL extends Message {

    public int numRooms;

    public Properties roomList[];

    public MsgROOL() {
        numRooms = 0;
        roomList = null;
    }

    void getData(DataInputStream input) throws IOException {
        super.getData(input);

        numRooms = getInt(input);
        // A count of zero or less leaves roomList null.
        if (numRooms > 0) {
            roomList = new Properties[numRooms];
            for (int i = 0; i < numRooms; i++)
                roomList[i] = getProperties(input);
        }
    }

    void sendData(DataOutputStream output) throws IOException {
        super.sendData(output);
        // A null list goes out as count 0, so the receiver also keeps roomList null.
        if (roomList != null) {
            putData(output, roomList.length);
            for (int i = 0; i < roomList.length; i++)
                putData(output, roomList[i]);
        } else
            putData(output, 0);
    }

}
