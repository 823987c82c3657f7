package t3.eldanex.gui.ai.model;

import t3.utils.connman.type.ConnectionType;
import t3.utils.settings.AppSettings;

/**
 * The settings of Azure OpenAI, reached at the endpoint of the user's own resource; the model
 * name is the deployment's name.
 */
public class AzureSettings extends ProviderSettings {
    public AzureSettings(AppSettings settings) {
        super(settings, ConnectionType.AZURE);
    }

    @Override
    public boolean requiresEndpoint() {
        // There is no public address to fall back on, so the dialog asks for the address of the
        // resource.
        return true;
    }
}
