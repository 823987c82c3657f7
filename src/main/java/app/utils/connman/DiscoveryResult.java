package app.utils.connman;

import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.utils.connman.server.ReplicaSetHost;

/**
 * The servers of a deployment as the driver found them, primaries first.
 */
public class DiscoveryResult {
    private final List<ReplicaSetHost> hosts;
    private final String replicaSetName;
    private final boolean loadBalanced;
    /**
     * Not final: takeConnection sets it to null, so that only one caller ever gets it.
     */
    private ActiveConnection connection;

    public DiscoveryResult(List<ReplicaSetHost> hosts, String replicaSetName, boolean loadBalanced, ActiveConnection connection) {
        this.hosts = hosts;
        this.replicaSetName = replicaSetName;
        this.loadBalanced = loadBalanced;
        this.connection = connection;
    }

    /**
     * Reads the deployment that the open connection's driver sees.
     */
    public static DiscoveryResult of(ActiveConnection connection) {
        final ClusterDescription cluster = connection.getClient().getClusterDescription();
        final List<ReplicaSetHost> hosts = new ArrayList<>();
        String setName = null;
        // Each server the driver knows becomes a host carrying its server type name, its primary
        // flag and its last error.
        for (ServerDescription server : cluster.getServerDescriptions()) {
            final ReplicaSetHost host = new ReplicaSetHost(server.getAddress());
            host.getStatus().state = server.getType().name();
            host.getStatus().primary = server.isPrimary();
            host.getStatus().error = server.getException();
            hosts.add(host);
            // The last server that reports a set name wins. The name stays null when no server
            // reports one.
            if (server.getSetName() != null) {
                setName = server.getSetName();
            }
        }
        // Uses ReplicaSetHost's natural ordering.
        Collections.sort(hosts);
        return new DiscoveryResult(hosts, setName, cluster.getType() == ClusterType.LOAD_BALANCED, connection);
    }

    public List<ReplicaSetHost> getHosts() {
        return hosts;
    }

    public String getReplicaSetName() {
        return replicaSetName;
    }

    public boolean isLoadBalanced() {
        return loadBalanced;
    }

    /**
     * Takes over the connection the deployment was found through, to keep it open; a connection
     * not taken is closed once the result has been handled.
     *
     * @return the connection, or null when it was taken already
     */
    public synchronized ActiveConnection takeConnection() {
        // Synchronized read-and-clear: the first call gets the connection and every later call
        // gets null.
        final ActiveConnection taken = connection;
        connection = null;
        // Only a connection that is actually handed on has its heartbeat stopped and is marked
        // active.
        if (taken != null) {
            taken.stopHeartbeat();
            taken.markActive();
        }
        return taken;
    }
}
