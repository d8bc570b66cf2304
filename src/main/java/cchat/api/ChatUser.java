/*
 * Declares the per-user view that the rest of the API passes around: account fields with getters
 * and setters, a password check, the user's current channel, a network address, and send and spoof
 * calls. Extending ChatAPI gives every user a Properties store and a save call as well.
 */
package cchat.api;

import java.net.InetAddress;

/**
 * Configuration data about users.
 */

public interface ChatUser extends ChatAPI {
    String getUserName();

    String getPassword();

    String getSound();

    String getRealName();

    String getMailAddress();

    String getHomePage();

    boolean isPrivate();

    boolean isWizard();

    void setPassword(String password);

    void setSound(String sound);

    void setRealName(String realName);

    void setMailAddress(String mailAddress);

    void setHomePage(String homePage);

    void setPrivate(boolean priv);

    void setWizard(boolean wizard);

    ChatChannel getLocation();

    void setLocation(ChatChannel channel);

    void remove();

    /** send message to user */
    void send(String message);

    /** spoof a message from a user */
    void spoof(ChatUser user, String message);

    boolean challenge(String password);

    InetAddress getNetAddress();
}
