package cchat.api;

/**
 * Interface allowing activities that monitor chat messages.  The sender
 * indicates who sent the message.  The destination indicates which user or
 * channel is recieving the message.
 */

public interface ChatMessage extends ChatAPI {
    String getText();

    void setText(String text);

    /**
     * Sender and destination are typed as ChatAPI because the destination can be a user or a
     * channel.
     */
    ChatAPI getSender();

    ChatAPI getDestination();

    void promote();

    void discard();
}
