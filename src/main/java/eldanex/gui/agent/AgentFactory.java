package eldanex.gui.agent;

import t3.eldanex.gui.ai.model.AzureSettings;
import t3.eldanex.gui.ai.model.ClaudeSettings;
import t3.eldanex.gui.ai.model.OpenAiSettings;
import t3.eldanex.gui.ai.model.ProviderSettings;
import t3.utils.connman.type.ConnectionType;
import t3.utils.settings.AppSettings;

/**
 * Factory for creating AI provider settings based on provider type.
 * Supports OpenAI, Claude, and Azure.
 */
public class AgentFactory {

    /**
     * Create the provider settings for the current AI provider setting.
     *
     * @param settings Application settings
     * @return ProviderSettings object for the selected provider
     */
    public static ProviderSettings createAgent(AppSettings settings) {
        final ConnectionType provider = settings.getConnectionType();
        // Any type other than OpenAI or Claude, including unknown ones, yields Azure settings.
        if (provider.equals(ConnectionType.OPENAI)) {
            return new OpenAiSettings(AppSettings.getInstance());
        } else if (provider.equals(ConnectionType.CLAUDEAI)) {
            return new ClaudeSettings(AppSettings.getInstance());
        } else  {
            // Default fallback
            return new AzureSettings(AppSettings.getInstance());
        }
    }
}
