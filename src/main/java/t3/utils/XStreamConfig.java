package t3.utils;

import com.thoughtworks.xstream.XStream;

import app.utils.connman.server.ReplicaSetHost;
import app.utils.connman.server.ReplicaSetMember;
import app.utils.connman.server.ShardedServerDescription;
import t3.utils.encryption.CryptoEngine;
import t3.utils.security.secret.SecureStringConverter;

/**
 * Settings for reading files that another version of the program may have written.
 */
public final class XStreamConfig {
    private XStreamConfig() {
    }

    /**
     * Elements that no field matches are skipped rather than failing the whole read.
     */
    public static void configure(XStream xStream) {
        // Extra elements written by a newer version then no longer fail the read.
        xStream.ignoreUnknownElements();
        // Converters are registered on this XStream only, so each instance that reads these files
        // needs this call.
        ReplicaSetMember.registerConverters(xStream);
        ReplicaSetHost.registerReplicaSetConverter(xStream);
        ShardedServerDescription.registerShardedConverter(xStream);
        // Saved passwords are written encrypted with the key store's key.
        xStream.registerConverter(new SecureStringConverter(CryptoEngine::currentKey));
    }
}
