package app.utils.connman;

/**
 * The kind of deployment a connection talks to.
 */
public enum ReplicaSetType {
    STANDALONE,
    REPLICA_SET,
    SHARDED_CLUSTER,
    DNS_SEEDLIST;

    /**
     * True only for REPLICA_SET; DNS_SEEDLIST does not count.
     */
    public boolean isReplicaSet() {
        return this == REPLICA_SET;
    }

    public boolean isDNSSeedlist() {
        return this == DNS_SEEDLIST;
    }
}
