package cchat.api;

import java.io.File;

/**
 * Chat session interface.  A chat session is a collection of channels and
 * users, configuration data storage, and a directory.
 */

public interface ChatSession extends ChatAPI {
    ChatUser findUser(String userName);

    /**
     * Directory that belongs to this session.
     */
    File getDirectory();

    /**
     * Creates a channel for the given location.
     */
    ChatChannel createChannel(String location);

    /** send a message */
    void send(String message);

    /** spoof a message from a user */
    void spoof(ChatUser user, String message);
}
