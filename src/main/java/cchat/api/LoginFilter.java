package cchat.api;

/**
 * Interface for filter plugins.  A filter plugin can perform custom
 * screening of login requests.
 */

public interface LoginFilter {
    /**
     * Gets the session, the channel and the user of the login request.
     */
    void filterLogin(ChatSession session, ChatChannel channel, ChatUser user);
}
