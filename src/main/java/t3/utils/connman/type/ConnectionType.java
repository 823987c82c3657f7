package t3.utils.connman.type;

/**
 * The language-model service that the AI chat talks to.
 */
public enum ConnectionType {
    OPENAI("OpenAI"),
    CLAUDEAI("Claude"),
    AZURE("Azure OpenAI");

    /**
     * Fixed per constant; values() returns the constants in declaration order.
     */
    private final String title;

    ConnectionType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
