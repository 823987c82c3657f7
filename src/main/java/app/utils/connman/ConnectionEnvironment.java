package app.utils.connman;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import t3.utils.settings.Settings;

/**
 * An open connection to a MongoDB deployment: the id and name of its connection, and the driver
 * client that talks to it.
 */
public class ConnectionEnvironment {
    private final UUID id;
    private final String name;
    private final MongoClient client;

    public ConnectionEnvironment(UUID id, String name, MongoClient client) {
        this.id = id;
        this.name = name;
        this.client = client;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MongoClient getClient() {
        return client;
    }

    public MongoDatabase getDatabase(String databaseName) {
        return client.getDatabase(databaseName);
    }

    /**
     * The program settings that this connection's work runs under.
     */
    public Settings getSettings() {
        return Settings.getInstance();
    }

    /**
     * The name, followed by the target and, when there is a connection, its name in the
     * qualifier style, e.g. "orders  shop.orders  (local)".
     */
    public static StyledString createStyledName(ConnectionEnvironment env, String target, String name) {
        StyledString styledName = new StyledString(StringUtils.defaultString(name));
        if (StringUtils.isNotEmpty(target)) {
            styledName.append("  " + target, StyledString.QUALIFIER_STYLER);
        }
        if (env != null) {
            styledName.append("  (" + env.getName() + ")", StyledString.DECORATIONS_STYLER);
        }
        return styledName;
    }
}
