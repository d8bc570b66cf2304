/*
 * Carries one line of speech with a style number, either as plain text or as an encrypted byte
 * array. The encrypted flag decides the wire layout: after the flag comes either an int byte count
 * and the raw bytes or a length-prefixed string, then the style int, then the routing fields.
 * Plain constructors leave encSpeech null and encrypted ones leave speech unset, and the encoder
 * touches only the one the flag selects.
 */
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

    /**
     * style is 0 when a constructor does not set it.
     */
    public int style;

    public MsgTALK() {
        encrypted = false;
        speech = "";
    }

    public MsgTALK(String speech) {
        encrypted = false;
        this.speech = speech;
    }

    public MsgTALK(String speech, int style) {
        encrypted = false;
        this.speech = speech;
        this.style = style;
    }

    public MsgTALK(String src, String speech) {
        encrypted = false;
        sender = src;
        this.speech = speech;
    }

    public MsgTALK(String src, String speech, int style) {
        encrypted = false;
        sender = src;
        this.speech = speech;
        this.style = style;
    }

    public MsgTALK(String src, String destination, String speech) {
        encrypted = false;
        this.destination = destination;
        sender = src;
        this.speech = speech;
    }

    public MsgTALK(String src, String destination, String speech, int style) {
        encrypted = false;
        this.destination = destination;
        sender = src;
        this.speech = speech;
        this.style = style;
    }

    /**
     * Marks the message encrypted so sendData writes enc as raw bytes; enc must not be null when
     * the message is sent.
     */
    public MsgTALK(String src, String destination, byte[] enc) {
        encrypted = true;
        encSpeech = enc;
        this.destination = destination;
        sender = src;
    }

    public MsgTALK(String src, String destination, byte[] enc, int style) {
        encrypted = true;
        encSpeech = enc;
        this.destination = destination;
        sender = src;
        this.style = style;
    }

    void getData(DataInputStream input) throws IOException {
        encrypted = getBool(input);
        if (encrypted) {
            int length = getInt(input);
            // readNBytes returns fewer than length bytes only when the stream ends first.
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
            // The bytes go out as they are, with no 1024 cap unlike strings.
            output.write(encSpeech, 0, encSpeech.length);
        } else
            putData(output, speech);
        putData(output, style);
        super.sendData(output);
    }

    /**
     * Returns a placeholder for encrypted content, so only plain speech appears as text.
     */
    public String toString() {
        if (encrypted)
            return "<encrypted>";
        else
            return speech;
    }
}
