package cchat.api;

import java.util.Vector;

/**
 * interface for information about a chat channel.  The channel is a part of a
 * ChatSession and contains ChatUsers.
 */

public interface ChatChannel extends ChatAPI {
    String getName();

    String getTitle();

    String getTopic();

    String getSound();

    String getPassword();

    boolean isPrivate();

    boolean isFiltered();

    void setName(String name);

    void setTitle(String title);

    void setTopic(String topic);

    void setSound(String sound);

    void setPassword(String password);

    void setPrivate(boolean priv);

    void setFiltered(boolean filtered);

    /**
     * Raw Vector of the channel's occupants, which are ChatUsers.
     */
    Vector getUsers();

    void send(String message);

    /**
     * spoof sends the message so that it appears to come from the given user.
     */
    void spoof(ChatUser sender, String message);
}
