/*
 * Mutable status of one replica set host, holding state text, reason, error and a primary flag.
 * Equality compares state, reason and primary but not error or owner, and the text form is just
 * the state.
 */
package app.utils.connman.server;

import java.util.Objects;

public class ServerStatus {

    final ReplicaSetHost owner;

    public String state;
    public String reason;
    public Throwable error;
    public boolean primary;

    public ServerStatus(ReplicaSetHost owner) {
        this.owner = owner;
        this.state = "";
        this.reason = "";
        this.primary = false;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSecondary() {
        // Anything that is not primary counts as secondary, including a fresh status.
        return !primary;
    }

    @Override
    public boolean equals(Object other) {

        if (!(other instanceof ServerStatus)) return false;
        final ServerStatus that = (ServerStatus) other;

        return Objects.equals(this.state, that.state)
            && Objects.equals(this.reason, that.reason)
            && this.primary == that.primary;
    }

    @Override
    public String toString() {
        return state;
    }
}
