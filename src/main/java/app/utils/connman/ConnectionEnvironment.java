package app.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.User;
import t3.utils.aw.roles.UserList;
import t3.utils.connman.version.ServerVersion;
import t3.utils.mongoaccess.MongoAccessManager;
import t3.utils.settings.Settings;

/**
 * An open connection to a MongoDB deployment: the id and name of its connection, and the driver
 * client that talks to it.
 */
public class ConnectionEnvironment {
    private final UUID id;
    private final String name;
    private final MongoClient client;
    private ServerVersion serverVersion;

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
     * The names of the databases on the server now.
     */
    public List<String> getDatabaseNames() {
        // Asks the server on every call; nothing is cached.
        return client.listDatabaseNames().into(new ArrayList<>());
    }

    /**
     * The version of the server, as its buildInfo reports it; read once.
     */
    public synchronized ServerVersion getServerVersion() {
        // synchronized, so callers on several threads run buildInfo at most once for each
        // environment. If the command throws, the field stays null and the next call tries again.
        if (serverVersion == null) {
            serverVersion = ServerVersion.parse(getDatabase("admin").runCommand(new Document("buildInfo", 1)).getString("version"));
        }
        return serverVersion;
    }

    /**
     * Whether the server is of the given version or later.
     */
    public boolean supports(ServerVersion version) {
        // Equal versions count as supported.
        return getServerVersion().compareTo(version) >= 0;
    }

    /**
     * The user this connection signed in as, each of its roles with the privileges that the role
     * grants (its own and inherited ones); null when it did not sign in.
     */
    public User getUserInfo() {
        // Built new on each call, so privileges are added to fresh role objects and never stack up
        // across calls.
        UserList users = new UserList();
        MongoAccessManager.collectAuthInfo(getDatabase("admin").runCommand(new Document("connectionStatus", 1)), users);
        // Only the first user reported by connectionStatus is used.
        if (users.getUsers().isEmpty()) {
            return null;
        }
        User user = users.getUsers().get(0);
        for (Role role : user.getRoles()) {
            // rolesInfo runs on the role's own database, with showPrivileges so the reply holds
            // inheritedPrivileges.
            Document reply = getDatabase(role.getIdentifier()).runCommand(new Document("rolesInfo",
                    new Document("role", role.getName()).append("db", role.getIdentifier())).append("showPrivileges", true));
            for (Document info : reply.getList("roles", Document.class)) {
                role.getPrivileges().addAll(MongoAccessManager.parsePrivileges(info.getList("inheritedPrivileges", Document.class)));
            }
        }
        return user;
    }

    /**
     * The program settings that this connection's work runs under.
     */
    public Settings getSettings() {
        // The same shared instance for every connection.
        return Settings.getInstance();
    }

    /**
     * The name, followed by the target and, when there is a connection, its name in the
     * qualifier style, e.g. "orders  shop.orders  (local)".
     */
    public static StyledString createStyledName(ConnectionEnvironment env, String target, String name) {
        // A null name becomes "". The target is added only when it is not empty, and the
        // connection part only when env is not null.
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
