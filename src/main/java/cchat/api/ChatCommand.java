package cchat.api;

/**
 * Interface for implementing chat commands.
 */

public interface ChatCommand {
    /**
     * params holds the arguments of the command.
     */
    void processCommand(ChatSession session, ChatChannel channel,
                        ChatUser user, String[] params);

    /**
     * Tells whether the given user may run this command.
     */
    boolean availableTo(ChatUser user);

    /** return list of keywords that trigger this command. */
    String[] getKeywords();

    /** the help text for format of argument string and purpose of command */
    String getHelpText();

    /** the textual description of the arguments */
    String getArguments();

}
