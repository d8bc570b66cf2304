package cchat.api;

/**
 * like LoginFilter, but for messages.
 */

public interface MessageFilter {
    /**
     * Gets the session, the sending user and the message to screen.
     */
    void filterMessage(ChatSession session, ChatUser user, ChatMessage message);
}
