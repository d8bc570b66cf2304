/*
 * Carries a list of sound clip descriptions, each a Properties table. The routing fields come
 * first, then an int count, then that many tables, each ended by EOP; for two clips the count 2 is
 * followed by two such tables.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * list of sound clips.
 */

public class MsgLSND extends Message {

    public int numSounds;

    public Properties soundList[];

    public MsgLSND() {
        numSounds = 0;
        soundList = null;
    }

    void getData(DataInputStream input) throws IOException {
        super.getData(input);

        numSounds = getInt(input);
        // A count of zero or less leaves soundList null rather than an empty array.
        if (numSounds > 0) {
            soundList = new Properties[numSounds];
            for (int i = 0; i < numSounds; i++)
                soundList[i] = getProperties(input);
        }
    }

    void sendData(DataOutputStream output) throws IOException {
        super.sendData(output);
        // A null list is sent as count 0, so the receiver also ends up with null.
        if (soundList != null) {
            putData(output, soundList.length);
            for (int i = 0; i < soundList.length; i++)
                putData(output, soundList[i]);
        } else
            putData(output, 0);
    }

}
