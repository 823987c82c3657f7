package t3.eldanex.gui.ai.model;

import t3.utils.connman.type.ConnectionType;
import t3.utils.settings.AppSettings;

/**
 * The settings of OpenAI.
 */
public class OpenAiSettings extends ProviderSettings {
    public OpenAiSettings(AppSettings settings) {
        // Its settings are kept under keys starting with "ai.openai.".
        super(settings, ConnectionType.OPENAI);
    }
}
