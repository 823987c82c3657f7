/*
 * Server endpoint that differs from a plain one only in its text form, which adds a mongos suffix,
 * and in its XStream alias and converter, so sharded entries read back as this type.
 */
package app.utils.connman.server;

import com.mongodb.ServerAddress;
import com.thoughtworks.xstream.XStream;

/**
 * Server endpoint of a sharded cluster entry point (mongos).
 *
 */
public class ShardedServerDescription extends ReplicaSetMember {

    public ShardedServerDescription(String host, int port) {
        super(host, port);
    }

    public ShardedServerDescription(String server) throws ServerDescriptionException {
        super(server);
    }

    public ShardedServerDescription(ReplicaSetMember source) {
        super(source);
    }

    public ShardedServerDescription(ServerAddress addr) {
        super(addr);
    }

    @Override
    public String toString() {
        // For example, host db1 on port 27017 prints as db1:27017 (mongos).
        return super.toString() + " (mongos)";
    }

    public static void registerShardedConverter(XStream xstream) {
        xstream.registerConverter(new ShardedServerDescriptionConverter());
        xstream.alias("shardedServerDescription", ShardedServerDescription.class);
    }

}
