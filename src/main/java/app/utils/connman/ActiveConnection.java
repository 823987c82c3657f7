package app.utils.connman;

import com.jcraft.jsch.Session;
import com.mongodb.client.MongoClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import t3.utils.connman.metadata.ConnectionMetadata;

/**
 * An open connection made from a config: the driver client, the SSH tunnel under it, and the
 * databases and collections last read from the server.
 */
public class ActiveConnection extends ConnectionEnvironment implements ClosableResource {
    private final ConnectionConfig config;
    private final Session tunnel;
    private final Future<?> heartbeat;
    private final boolean readOnly;
    /**
     * The reference is volatile, so other threads see a new map once setDatabases has run. The map
     * passed in is held as given.
     */
    private volatile Map<String, List<String>> databases = new LinkedHashMap<>();
    /**
     * Only markActive writes this field, and it only ever sets it to true.
     */
    private volatile boolean active;
    private volatile boolean closed;
    private final ConnectionMetadata metadata = new ConnectionMetadata();

    public ActiveConnection(ConnectionConfig config, MongoClient client, Session tunnel, Future<?> heartbeat, boolean readOnly) {
        super(config.getId(), config.getName(), client);
        this.config = config;
        this.tunnel = tunnel;
        this.heartbeat = heartbeat;
        this.readOnly = readOnly;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    /**
     * What the server says about the connection's collections.
     */
    public ConnectionMetadata metadata() {
        return metadata;
    }

    /**
     * Stops the progress ticks that were shown while connecting.
     */
    public void stopHeartbeat() {
        if (heartbeat != null) {
            // With false, a tick that is already running finishes instead of being interrupted.
            heartbeat.cancel(false);
        }
    }

    public String getDescription() {
        return config.getDescription();
    }

    public boolean isConnected() {
        return !closed;
    }

    /**
     * Marks the connection as one in use, which the connection tree shows.
     */
    public void markActive() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Database names with their collection names, in the server's order.
     */
    public Map<String, List<String>> getDatabases() {
        return databases;
    }

    public void setDatabases(Map<String, List<String>> databases) {
        this.databases = databases;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // The flag is set first, so isConnected reports false even if closing the client or the
        // tunnel throws.
        closed = true;
        stopHeartbeat();
        // The client is closed before the SSH tunnel it runs through.
        getClient().close();
        if (tunnel != null) {
            tunnel.disconnect();
        }
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
