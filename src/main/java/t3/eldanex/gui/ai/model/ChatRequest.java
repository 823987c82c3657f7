package t3.eldanex.gui.ai.model;

/**
 * One question to the agent, with the system message to ask it under; without one the agent uses
 * its own.
 */
public class ChatRequest {
    private final ChatMessage systemMessage;
    private final String userMessage;

    /**
     * AiChatPanel passes null as the system message, so the agent's own one is used there.
     */
    public ChatRequest(ChatMessage systemMessage, String userMessage) {
        this.systemMessage = systemMessage;
        this.userMessage = userMessage;
    }

    /**
     * @return the system message, or null for the agent's default
     */
    public ChatMessage getSystemMessage() {
        return systemMessage;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
