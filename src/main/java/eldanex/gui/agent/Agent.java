package eldanex.gui.agent;

import com.google.common.base.Strings;

import t3.eldanex.gui.ai.model.ChatRequest;
import t3.eldanex.gui.ai.model.ClaudeSettings;
import t3.eldanex.gui.ai.model.ProviderSettings;
import app.utils.connman.ConnectionEnvironment;

/**
 * AI Assistant Agent interface.
 * All Agent implementations must implement this interface.
 */
public interface Agent {
    /**
     * Check if the Agent is configured and ready to use
     *
     * @return true if API key is configured and the agent is usable
     */
    boolean isConfigured();

    /**
     * Initialize the assistant.
     * Configures the chat model, memory, and AI service using the current settings.
     * Must be called after the API key is properly configured.
     */
    void initAssistant();

    /**
     * Send a user message to the assistant and get a response.
     * Uses an internally persistent ChatMemory to maintain conversation history.
     *
     * @param request the user message
     * @return the assistant response (LLM-facing; may be empty)
     */
    String chat(ChatRequest request);

    /**
     * Claude needs only a key and model name; other providers without an endpoint need just the
     * key, and with an endpoint they need endpoint and model too.
     */
    default boolean isUsable(ProviderSettings settings){
        final boolean hasKey = settings.getApiKey().isPresent();
        final boolean hasModel = !Strings.isNullOrEmpty(settings.getModelName());

        if(settings instanceof ClaudeSettings){
            return hasKey && hasModel;
        }
        return hasKey && (!settings.requiresEndpoint() || (!Strings.isNullOrEmpty(settings.getEndpoint()) && hasModel));
    }

    /**
     * Configure the Agent with MongoDB connection info (if applicable).
     */
    default void configure(ConnectionEnvironment env, String databaseName) {
        // default: no-op
    }
}
