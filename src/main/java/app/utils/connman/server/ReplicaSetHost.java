/*
 * Extends a server endpoint with a status object that is created with the host and kept for its
 * lifetime. Equality also requires equal status, and the text form appends the status state when
 * it is not blank. Ordering puts primaries before non-primaries, then falls back to host and port.
 * XStream registration maps the type to its own converter and alias.
 */
package app.utils.connman.server;

import com.mongodb.ServerAddress;
import com.thoughtworks.xstream.XStream;

/**
 * Model for a server in a deployment
 *
 */
public class ReplicaSetHost extends ReplicaSetMember {

    /**
     * The status refers back to this host; each new instance, including copies, starts with a
     * fresh, non-primary status.
     */
    private final ServerStatus status = new ServerStatus(this);

    public ReplicaSetHost(String host, int port) {
        super(host, port);
    }

    public ReplicaSetHost(String server) throws ServerDescriptionException {
        super(server);
    }

    public ReplicaSetHost(ReplicaSetMember other) {
        super(other.getHost(), other.getPort());
    }

    public ReplicaSetHost(ServerAddress addr) {
        super(addr);
    }

    /**
     * Derive member status
     *
     * @return Status
     */
    public ServerStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        if (this == o) return true;
        if (!(o instanceof ReplicaSetHost)) return false;

        final ReplicaSetHost that = (ReplicaSetHost) o;
        return ((this.getStatus().equals(that.getStatus())));
    }

    @Override
    public String toString() {
        final String o = getStatus().toString().trim();
        return super.toString() + (o.isEmpty() ? "" : " - " + o);
    }

    @Override
    public int compareTo(Object o) {

        if (!(o instanceof ReplicaSetHost)) {
            return super.compareTo(o);
        }

        final ReplicaSetHost that = (ReplicaSetHost) o;
        if (this.getStatus().isPrimary() != that.getStatus().isPrimary()) {
            // For example, a primary on port 27018 sorts before a secondary on 27017 regardless of
            // host order.
            return this.getStatus().isPrimary() ? -1 : 1;
        }

        return super.compareTo(that);
    }

    // ==== a few utility methods ====


    public static void registerReplicaSetConverter(XStream xstream) {
        xstream.registerConverter(new ReplicaSetMemberDescriptionConverter());
        xstream.alias("replicaSetMemberDescription", ReplicaSetHost.class);
    }

}
