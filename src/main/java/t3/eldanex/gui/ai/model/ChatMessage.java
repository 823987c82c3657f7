package t3.eldanex.gui.ai.model;

/**
 * The text of one message of a chat.
 */
public class ChatMessage {
    private final String text;

    public ChatMessage(String text) {
        // Kept as given, null included.
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
