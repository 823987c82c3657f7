package t3.eldanex.gui.ai.model;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import t3.utils.connman.type.ConnectionType;
import t3.utils.security.secret.SecureString;
import t3.utils.security.secret.SecureStringConverter;
import t3.utils.settings.AppSettings;

/**
 * The settings of one language-model service, kept in the application settings under the
 * service's own keys. The API key is kept encrypted with the key store's key.
 */
public abstract class ProviderSettings {
    private static final String API_KEY = "apiKey";
    private static final String MODEL_NAME = "modelName";
    private static final String ENDPOINT = "endpoint";
    private static final String TEMPERATURE = "temperature";

    private final AppSettings settings;
    private final ConnectionType type;

    protected ProviderSettings(AppSettings settings, ConnectionType type) {
        this.settings = settings;
        this.type = type;
    }

    public ConnectionType getType() {
        return type;
    }

    /**
     * @return the API key; empty when none is kept or it was encrypted with another key
     */
    public SecureString getApiKey() {
        return SecureStringConverter.decryptOrEmpty(get(API_KEY));
    }

    public void setApiKey(SecureString apiKey) {
        set(API_KEY, SecureStringConverter.encryptOrEmpty(apiKey));
    }

    public String getModelName() {
        // A blank name is stored as empty and read back as null.
        return StringUtils.trimToNull(get(MODEL_NAME));
    }

    public void setModelName(String modelName) {
        set(MODEL_NAME, StringUtils.trimToEmpty(modelName));
    }

    /**
     * Whether the service can only be reached at an endpoint that the user gives.
     */
    public boolean requiresEndpoint() {
        return false;
    }

    /**
     * @return the service's address, or null for the service's public one
     */
    public String getEndpoint() {
        return StringUtils.trimToNull(get(ENDPOINT));
    }

    public void setEndpoint(String endpoint) {
        set(ENDPOINT, StringUtils.trimToEmpty(endpoint));
    }

    /**
     * @return the sampling temperature, or null for the service's default
     */
    public Double getTemperature() {
        String value = get(TEMPERATURE);
        // A missing value, the empty string or any text that is no number reads as null.
        return NumberUtils.isCreatable(value) ? Double.valueOf(value) : null;
    }

    public void setTemperature(Double temperature) {
        set(TEMPERATURE, temperature == null ? "" : temperature.toString());
    }

    private String get(String name) {
        return settings.getValue(key(name));
    }

    private void set(String name, String value) {
        settings.setValue(key(name), value);
    }

    private String key(String name) {
        // For OPENAI and "apiKey" this gives "ai.openai.apiKey"; renaming a ConnectionType
        // constant leaves its saved values under the old keys.
        return "ai." + type.name().toLowerCase() + "." + name;
    }
}
