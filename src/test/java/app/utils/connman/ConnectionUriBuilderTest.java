/*
 * Checks how ConnectionUriBuilder reads a MongoDB connection string into a ConnectionConfig and
 * writes a config back out. parseUri returns a Pair: the first item is the config, the second
 * lists the options it did not keep. build takes the config, a lookup function and four boolean
 * flags, while splitHosts only cuts the host list out of a URI. The last test feeds build's output
 * back into parseUri to check that a written URI reads back with the same sign-in settings.
 */
package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.Test;

import app.utils.connman.server.ServerDescriptionException;

class ConnectionUriBuilderTest {

    @Test
    void readsMembersSignInAndReplicaSetAndReportsTheOptionsNotKept() throws Exception {
        final Pair<ConnectionConfig, List<String>> parsed =
                ConnectionUriBuilder.parseUri("mongodb://ann:p%40ss@h1:27018,[::1]/?replicaSet=rs0&authSource=sales&w=majority");
        final ConnectionConfig config = parsed.getFirst();
        assertEquals(List.of("h1:27018", "[::1]:27017"), config.getHosts());
        assertEquals(ReplicaSetType.REPLICA_SET, config.getReplicaSetType());
        assertEquals("rs0", config.getReplicaSetName());
        // No authMechanism is given, yet a user with a password reads as SHA256.
        assertEquals(AuthMechanism.SHA256, config.getAuthMode());
        assertEquals("ann", config.getUsername());
        assertEquals("p@ss", config.getPassword());
        assertEquals("sales", config.getDatabase());
        assertEquals(List.of("w=majority"), parsed.getSecond());
    }

    @Test
    void readsASeedListAsAnSrvConnection() throws Exception {
        // The +srv scheme marks a seed list, so the single name is kept without a port, and
        // tls=true turns SSL on.
        final ConnectionConfig config = ConnectionUriBuilder.parseUri("mongodb+srv://cluster0.example.net/?tls=true").getFirst();
        assertEquals(ConnectionType.SRV, config.getConnectionType());
        assertEquals(ReplicaSetType.DNS_SEEDLIST, config.getReplicaSetType());
        assertEquals(List.of("cluster0.example.net"), config.getHosts());
        assertEquals(true, config.isSslEnabled());
    }

    @Test
    void refusesWhatIsNoConnectionUri() {
        assertThrows(ServerDescriptionException.class, () -> ConnectionUriBuilder.parseUri("http://h1"));
        // A scheme other than mongodb and a port above 65535 both throw ServerDescriptionException
        // instead of giving a partial config.
        assertThrows(ServerDescriptionException.class, () -> ConnectionUriBuilder.parseUri("mongodb://h1:99999"));
    }

    @Test
    void writesTheUriWithTheSecretsOnlyWhenAsked() throws Exception {
        final ConnectionConfig config = ConnectionUriBuilder.parseUri("mongodb://ann:p%40ss@h1,h2/?replicaSet=rs0&authMechanism=SCRAM-SHA-1").getFirst();
        config.setName("Sales");
        // With these flags the output carries the password, the admin database, authSource, the
        // mechanism and the config name as appName. Each host is written with an explicit port.
        assertEquals("mongodb://ann:p%40ss@h1:27017,h2:27017/admin?replicaSet=rs0&authSource=admin&authMechanism=SCRAM-SHA-1&appName=Sales",
                ConnectionUriBuilder.build(config, id -> null, true, true, false, true));
        // With every flag false only the user name is kept, and the password, database and options
        // are dropped.
        assertEquals("mongodb://ann@h1:27017,h2:27017/", ConnectionUriBuilder.build(config, id -> null, false, false, false, false));
        // Unlike getHosts, splitHosts returns each host as written, without adding the default
        // port.
        assertEquals(List.of("h1:27018", "h2"), ConnectionUriBuilder.splitHosts("mongodb://u:p@h1:27018,h2/db?x=1"));

        // Kerberos (GSSAPI) users sign in against $external, which the driver requires of the URI.
        config.setAuthMode(AuthMechanism.KERBEROS);
        final ConnectionConfig kerberos = ConnectionUriBuilder.parseUri(ConnectionUriBuilder.build(config, id -> null, true, false, false, false)).getFirst();
        assertEquals(AuthMechanism.KERBEROS, kerberos.getAuthMode());
        assertEquals("$external", kerberos.getDatabase());

        // An X.509 user is named by the certificate: with no user name the URI still signs in with it.
        final ConnectionConfig certificate = ConnectionUriBuilder.parseUri("mongodb://h1/?authMechanism=MONGODB-X509").getFirst();
        // With no user, X.509 still writes authSource as the percent-encoded $external, and
        // appName is h1, as this config was never given a name.
        assertEquals("mongodb://h1:27017/?authSource=%24external&authMechanism=MONGODB-X509&appName=h1",
                ConnectionUriBuilder.build(certificate, id -> null, true, false, false, false));
    }
}
