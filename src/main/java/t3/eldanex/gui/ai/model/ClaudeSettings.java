package t3.eldanex.gui.ai.model;

import t3.utils.connman.type.ConnectionType;
import t3.utils.settings.AppSettings;

/**
 * The settings of Claude.
 */
public class ClaudeSettings extends ProviderSettings {
    public ClaudeSettings(AppSettings settings) {
        // Its settings are kept under keys starting with "ai.claudeai.".
        super(settings, ConnectionType.CLAUDEAI);
    }
}
