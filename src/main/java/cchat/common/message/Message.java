/*
 * Base of every network message and owner of its binary encoding. write() sends the concrete class
 * name as a UTF string and then calls sendData, which each subclass overrides to write its own
 * fields around a call up to this class for sender and destination. read() reverses this: it loads
 * the named class, creates it with its no-argument constructor and calls getData, whose field
 * order must mirror sendData exactly. Helpers encode a string as an int length plus two-byte
 * chars, and a Properties table as text ended by an EOP token.
 */
package cchat.common.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Properties;

/**
 * Handle all messages that can be sent from a server or client
 */

public class Message {
    public String sender;

    public String destination;

    /**
     * Both routing fields start empty rather than null, because putData(String) cannot write a
     * null.
     */
    public Message() {
        sender = "";
        destination = "";
    }

    public Message(String sender, String destination) {
        this.sender = sender;
        this.destination = destination;
    }

    /**
     * Throws on a NOP marker, on a name that is not a loadable Message subclass with an accessible
     * no-argument constructor, and on any stream error, so a reader loop such as InputQueue.run
     * stops there.
     */
    public static Message read(DataInputStream input) throws Exception {
        Message r = null;
        String cname = null;

        cname = input.readUTF();

        if (cname.equals("NOP"))
            throw new Exception("NOP received");

        try {
            // Passing false defers static initialisation, and asSubclass rejects any class not
            // derived from Message before an instance is made.
            r = Class.forName(cname, false, Message.class.getClassLoader())
                    .asSubclass(Message.class).newInstance();
        } catch (Exception e) {
            System.err.println("Bad message class : " + cname);
            throw new Exception("Bad message class : " + cname);
        }

        r.getData(input);

        return r;
    }

    /**
     * Synchronized on this message so two threads writing the same object cannot interleave its
     * fields; the flush sends the whole message at once.
     */
    public synchronized void write(DataOutputStream output) throws IOException {
        output.writeUTF(this.getClass().getName());
        sendData(output);
        output.flush();
    }

    int getInt(DataInputStream input) throws IOException {
        return input.readInt();
    }

    boolean getBool(DataInputStream input) throws IOException {
        return input.readBoolean();
    }

    /**
     * Reads an int length and then that many chars of two bytes each; for example "hi" arrives as
     * 2 followed by four bytes. At most 1024 chars are read.
     */
    String getString(DataInputStream input) throws IOException {
        char r[];
        int i, len;

        len = input.readInt();

        // ensure string is smaller than 1K characters in length
        // data is in trouble if bigger than 1K
        if (len >= 1024)
            len = 1024;

        r = new char[len];
        for (i = 0; i < len; i++)
            r[i] = input.readChar();

        return new String(r);
    }

    /**
     * Parses a Properties table written by putData(Properties), taking one byte per char, until a
     * key token equal to EOP appears; that token ends the table and is not stored. Lines starting
     * with # or ! are skipped, as is blank space between entries. End of stream before EOP raises
     * EOFException, and any exception is printed and then rethrown.
     */
    Properties getProperties(DataInputStream input) throws IOException {
        Properties result = new Properties();
        try {
            StringBuffer tok, val;
            int i, ch, value;

            ch = input.read();
            while (true) {
                switch (ch) {
                    case -1:
                        throw new EOFException();
                    case '#':
                    case '!':
                        do {
                            ch = input.read();
                        } while ((ch >= 0) && (ch != '\n') && (ch != '\r'));
                        break;
                    case ' ':
                    case '\r':
                    case '\n':
                    case '\t':
                        ch = input.read();
                        break;
                    default:
                        tok = new StringBuffer();
                        // The key runs up to the first separator, blank or line break; keys are
                        // not unescaped here.
                        while ((ch >= 0) && (ch != '=') && (ch != ':')
                                && (ch != ' ') && (ch != '\t') && (ch != '\n')
                                && (ch != '\r')) {
                            tok.append((char) ch);
                            // Returning on the third char, before reading further, leaves the
                            // bytes after EOP in the stream for the next field.
                            if ((tok.length() == 3)
                                    && (tok.toString().equals("EOP")))
                                return result;
                            ch = input.read();
                        }
                        // One optional = or : separator, with blanks on either side, lies between
                        // key and value; a blank alone also separates them.
                        while ((ch == ' ') || (ch == '\t'))
                            ch = input.read();
                        if ((ch == '=') || (ch == ':'))
                            ch = input.read();
                        while ((ch == ' ') || (ch == '\t'))
                            ch = input.read();

                        val = new StringBuffer();

                        while ((ch >= 0) && (ch != '\n') && (ch != '\r')) {
                            // After a backslash, n, r and t become control chars, u starts a hex
                            // escape, a line break continues the value on the next line, and any
                            // other char is kept as itself, so \= gives =.
                            if (ch == '\\')
                                switch (ch = input.read()) {
                                    case 'n':
                                        ch = '\n';
                                        break;
                                    case 'r':
                                        ch = '\r';
                                        break;
                                    case 'u':
                                        while ((ch = input.read()) == 'u')
                                            ;
                                        value = 0;
                                        i = 0;
                                        hex:
                                        while (i < 4) {
                                            switch (ch) {
                                                case '0':
                                                case '1':
                                                case '2':
                                                case '3':
                                                case '4':
                                                case '5':
                                                case '6':
                                                case '7':
                                                case '8':
                                                case '9':
                                                    value = (value << 4) + ch - '0';
                                                    break;
                                                case 'a':
                                                case 'b':
                                                case 'c':
                                                case 'd':
                                                case 'e':
                                                case 'f':
                                                    value = (value << 4) + 10 + ch
                                                            - 'a';
                                                    break;
                                                case 'A':
                                                case 'B':
                                                case 'C':
                                                case 'D':
                                                case 'E':
                                                case 'F':
                                                    value = (value << 4) + 10 + ch
                                                            - 'A';
                                                    break;
                                                default:
                                                    break hex;
                                            }
                                            i++;
                                            ch = input.read();
                                        }
                                        ch = value;
                                        break;
                                    case 't':
                                        ch = '\t';
                                        break;
                                    case '\n':
                                        // line continuation: skip leading whitespace of next line
                                        while (((ch = input.read()) == ' ') || (ch == '\t'))
                                            ;
                                        // continue returns to the loop test with ch already
                                        // holding the first non-blank char of the next line, so
                                        // that char is processed rather than skipped.
                                        continue;
                                }
                            val.append((char) ch);
                            ch = input.read();
                        }
                        // A repeated key overwrites the value stored earlier.
                        result.put(tok.toString(), val.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Strings of 1024 chars or more are cut to their first 1023 before the length is written, so a
     * 2000-char string goes out as 1023 chars, each as two bytes. A null string throws here.
     */
    void putData(DataOutputStream output, String data) throws IOException {
        // ensure string is smaller than 1K characters in length
        if (data.length() >= 1024)
            data = data.substring(0, 1023);

        output.writeInt(data.length());
        output.writeChars(data);
    }

    void putData(DataOutputStream output, int data) throws IOException {
        output.writeInt(data);
    }

    void putData(DataOutputStream output, boolean data) throws IOException {
        output.writeBoolean(data);
    }

    /**
     * Writes the Properties text form, comment header included, then the bare token EOP that
     * getProperties stops on; the text ends with a line break, so EOP begins a token of its own.
     */
    void putData(DataOutputStream output, Properties props) throws IOException {
        props.save(output, "");
        output.writeBytes("EOP");
    }

    void getData(DataInputStream input) throws IOException {
        sender = getString(input);
        destination = getString(input);
    }

    /**
     * Subclasses call this either before or after their own fields; each one's getData must call
     * up at the same position as its sendData.
     */
    void sendData(DataOutputStream output) throws IOException {
        putData(output, sender);
        putData(output, destination);
    }
}
