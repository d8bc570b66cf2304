package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * talk message
 */

public class MsgTALK extends Message {
    public boolean encrypted;

    public String speech;
    public byte[] encSpeech;

    public int style;

    public MsgTALK() {
        encrypted = false;
        speech = "";
    }

    public MsgTALK(String s) {
        encrypted = false;
        speech = s;
    }

    public MsgTALK(String s, int style) {
        encrypted = false;
        speech = s;
        this.style = style;
    }

    public MsgTALK(String src, String s) {
        encrypted = false;
        sender = src;
        speech = s;
    }

    public MsgTALK(String src, String s, int style) {
        encrypted = false;
        sender = src;
        speech = s;
        this.style = style;
    }

    public MsgTALK(String src, String s, String t) {
        encrypted = false;
        destination = s;
        sender = src;
        speech = t;
    }

    public MsgTALK(String src, String s, String t, int style) {
        encrypted = false;
        destination = s;
        sender = src;
        speech = t;
        this.style = style;
    }

    public MsgTALK(String src, String s, byte[] enc) {
        encrypted = true;
        encSpeech = enc;
        destination = s;
        sender = src;
    }

    public MsgTALK(String src, String s, byte[] enc, int style) {
        encrypted = true;
        encSpeech = enc;
        destination = s;
        sender = src;
        this.style = style;
    }

    void getData(DataInputStream input) throws IOException {
        encrypted = getBool(input);
        if (encrypted) {
            int length = getInt(input);
            encSpeech = input.readNBytes(length);
        } else
            speech = getString(input);
        style = getInt(input);
        super.getData(input);
    }

    void sendData(DataOutputStream output) throws IOException {
        putData(output, encrypted);
        if (encrypted) {
            putData(output, encSpeech.length);
            output.write(encSpeech, 0, encSpeech.length);
        } else
            putData(output, speech);
        putData(output, style);
        super.sendData(output);
    }

    public String toString() {
        if (encrypted)
            return "<encrypted>";
        else
            return speech;
    }
}
