/*
 * Turns a saved connection config into a live driver client. connect may first open a JSch SSH
 * session that forwards a free local port to one server, and then points a single-server copy of
 * the config at localhost. It builds the MongoClientSettings (a URI without sign-in, a credential
 * and a TLS context), pings admin and fills the ActiveConnection with database and collection
 * names. A daemon scheduler sends progress heartbeats while connecting, and on failure the
 * heartbeat, client and tunnel are released before a ConnectionException is thrown. Static helpers
 * resolve SRV seed lists through JNDI DNS and open one tunnel per member.
 */
package t3.utils.connman.service;

import com.google.common.base.Strings;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.MongoSecurityException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.ActiveConnection;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import app.utils.connman.ConnectionUriBuilder;
import app.utils.connman.ProgressTracker;
import app.utils.connman.ReplicaSetType;
import app.utils.connman.server.ReplicaSetMember;
import t3.common.oidc.AllowedHostsResolver;
import t3.common.oidc.OidcHumanCallback;
import t3.utils.ErrorText;
import t3.utils.ssh.SshConnectionSettings;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.ssh.SshTunnel;
import t3.utils.ssh.SshTunnelException;

/**
 * Opens, refreshes and closes connections with the MongoDB driver, through an SSH tunnel where the
 * config has one.
 */
public final class ConnectionService {
    /**
     * Used for server selection, for the socket connect, and as 10 × 1000 = 10000 ms for the SSH
     * session connect.
     */
    private static final int TIMEOUT_SECONDS = 10;

    /**
     * Trusts every server certificate: the TLS connections of {@link app.utils.connman.CaSource#ALLOW_INVALID}.
     */
    private static final X509TrustManager ANY_CERTIFICATE = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // Accepted.
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // Accepted.
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * One daemon thread runs the heartbeats of every connect on this service instance, so a
     * pending heartbeat does not keep the JVM alive. Each connect gets its own Future: it cancels
     * it on failure and passes it to the ActiveConnection on success.
     */
    private final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "ConnectionService::heartbeat");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Instances come only from create(), and each one starts its own heartbeat thread.
     */
    private ConnectionService() {
    }

    public static ConnectionService create() {
        return new ConnectionService();
    }

    /**
     * With no tracker and no member, connect schedules no heartbeat and uses the config's own
     * servers.
     */
    public ActiveConnection open(ConnectionConfig config) throws ConnectionException {
        return connect(config, null, null);
    }

    /**
     * Connects, checks the server answers, and reads its databases and collections.
     *
     * @param member the one server to connect to, or null for the config's servers
     */
    public ActiveConnection connect(ConnectionConfig config, ProgressTracker progress, ReplicaSetMember member) throws ConnectionException {
        // Started before the tunnel and the driver steps so the counted seconds cover both; it is
        // null when progress is null.
        final Future<?> heartbeat = startHeartbeat(config, progress);
        // Declared outside the try so the catch can release whatever was opened before the
        // failure.
        Session tunnel = null;
        MongoClient client = null;
        try {
            ConnectionConfig target = config;
            if (config.usesSshTunnel()) {
                status(progress, "Opening the SSH tunnel to " + config.getSshHost());
                // Through a tunnel only one server is reached: the member passed in, or else the
                // first configured member.
                final ReplicaSetMember remote = member != null ? member : config.getReplicaSetMembers().get(0);
                tunnel = openTunnel(config.getSsh());
                // Port 0 lets JSch choose a free local port. If it returns 52731, the driver
                // connects to localhost:52731 and the session forwards that traffic to the remote
                // host and port.
                final int localPort = tunnel.setPortForwardingL(0, remote.getHost(), remote.getPort());
                // Only this copy points at localhost. The ActiveConnection still gets the original
                // config, so its name and SSH details stay as saved.
                target = singleServer(config, new ReplicaSetMember("localhost", localPort));
            } else if (member != null) {
                // Without a tunnel, a given member is still connected to alone as a standalone
                // server.
                target = singleServer(config, member);
            }

            status(progress, "Connecting to " + String.join(", ", target.getHosts()));
            client = MongoClients.create(buildSettings(target));
            // MongoClients.create returns without contacting a server, so this ping forces server
            // selection and sign-in. Unreachable servers and refused credentials fail here, within
            // the timeouts.
            client.getDatabase("admin").runCommand(new Document("ping", 1));

            // A connection is read-only only when a tracker is given and its read-only setting
            // says so.
            final ActiveConnection connection = new ActiveConnection(config, client, tunnel, heartbeat,
                    progress != null && progress.getReadOnly().isReadOnly());
            // Runs before finished(true), so a failure while listing databases is still cleaned up
            // and reported as a failed connect.
            readDatabases(connection);
            finished(progress, true, null);
            return connection;
        } catch (JSchException | GeneralSecurityException | IOException | RuntimeException e) {
            if (heartbeat != null) {
                // cancel(false) lets a tick that is already running finish, but stops any further
                // ticks.
                heartbeat.cancel(false);
            }
            // Released in reverse order of opening: the client before the tunnel it may be sending
            // through.
            if (client != null) {
                client.close();
            }
            if (tunnel != null) {
                tunnel.disconnect();
            }
            Logger.warn(e, "Could not connect to {0}", config.getName());
            // A refused sign-in is told by its cause (the server's message or the identity provider's
            // answer), not by the credential.
            final Throwable cause = e instanceof MongoSecurityException && e.getCause() != null ? e.getCause() : e;
            // For a command error the server's own error message is shown. For example, a
            // MongoSecurityException that wraps a MongoCommandException yields that command's
            // message.
            final String error = cause instanceof MongoCommandException ? ((MongoCommandException) cause).getErrorMessage()
                    : ErrorText.describe(cause);
            // The tracker gets the same text that goes into the thrown exception, and gets it
            // before the throw.
            finished(progress, false, error);
            throw new ConnectionException("Could not connect to " + config.getName() + ": " + error, e);
        }
    }

    /**
     * Reads the databases and collections again.
     *
     * @return false when the connection is closed
     */
    public boolean refresh(ActiveConnection connection, boolean force) throws ConnectionException {
        // A closed connection is not an error: the caller gets false and nothing is read.
        if (connection.isClosed()) {
            return false;
        }
        try {
            readDatabases(connection);
            return true;
        } catch (MongoException e) {
            throw new ConnectionException("Could not refresh " + connection.getName() + ": " + ErrorText.describe(e), e);
        }
    }

    public void close(ActiveConnection connection) {
        connection.close();
    }

    /**
     * Makes one listCollectionNames call per database and keeps server order in a LinkedHashMap.
     * The map is set only at the end, so a failure partway through leaves the previous map on the
     * connection.
     */
    private static void readDatabases(ActiveConnection connection) {
        final Map<String, List<String>> databases = new LinkedHashMap<>();
        for (String name : connection.getClient().listDatabaseNames()) {
            final MongoDatabase database = connection.getDatabase(name);
            databases.put(name, database.listCollectionNames().into(new ArrayList<>()));
        }
        connection.setDatabases(databases);
    }

    /**
     * Copies the config and reduces the copy to a standard, standalone connection with just this
     * one server; the caller's config is not changed.
     */
    private static ConnectionConfig singleServer(ConnectionConfig config, ReplicaSetMember server) {
        final ConnectionConfig single = new ConnectionConfig(config);
        single.setConnectionType(app.utils.connman.ConnectionType.STANDARD);
        single.setReplicaSetType(ReplicaSetType.STANDALONE);
        single.setReplicaSetMembers(new ReplicaSetMember[] { server });
        return single;
    }

    private static MongoClientSettings buildSettings(ConnectionConfig config) throws GeneralSecurityException, IOException {
        // The URI leaves the sign-in to the credential below: the driver refuses a user without
        // the password for SCRAM and PLAIN, and one with a password for X.509 and OIDC.
        final ConnectionConfig servers = new ConnectionConfig(config);
        servers.setAuthMode(AuthMechanism.NONE);
        // The timeouts are applied after the connection string, so they replace any timeouts the
        // URI sets.
        final MongoClientSettings.Builder builder = MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(ConnectionUriBuilder.build(servers, id -> null, true, false, false, false)))
                .applyToClusterSettings(b -> b.serverSelectionTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS))
                .applyToSocketSettings(b -> b.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS));
        // A cluster mode in the config overrides what the URI implies; null keeps the URI's mode.
        if (config.getClusterConnectionMode() != null) {
            builder.applyToClusterSettings(b -> b.mode(config.getClusterConnectionMode()));
        }
        final MongoCredential credential = createCredential(config);
        if (credential != null) {
            builder.credential(credential);
        }
        // Built only when TLS is on; key store and file errors propagate into connect's catch.
        if (config.isSslEnabled()) {
            final SSLContext context = sslContext(config);
            builder.applyToSslSettings(b -> b.context(context));
        }
        return builder.build();
    }

    /**
     * The sign-in of the config, or null when it has none.
     */
    static MongoCredential createCredential(ConnectionConfig config) {
        // The OIDC user name is optional; the user signs in with the identity provider.
        if (config.getAuthMode() == AuthMechanism.MONGODB_OIDC) {
            // Strings.emptyToNull passes null instead of an empty name. The human callback runs
            // the interactive sign-in, and the allowed hosts are taken from the config.
            final MongoCredential oidc = MongoCredential.createOidcCredential(Strings.emptyToNull(config.getUsername()))
                    .withMechanismProperty(MongoCredential.OIDC_HUMAN_CALLBACK_KEY, new OidcHumanCallback());
            return new AllowedHostsResolver().withAllowedHosts(oidc, config);
        }
        // The client certificate names the X.509 user when no user name is given.
        if (config.getAuthMode() == AuthMechanism.X509) {
            return MongoCredential.createMongoX509Credential(Strings.emptyToNull(config.getUsername()));
        }
        // getUsername() must not be null here, because isEmpty is called on it. No mechanism, or
        // an empty user name, means no credential.
        if (config.getAuthMode() == AuthMechanism.NONE || config.getUsername().isEmpty()) {
            return null;
        }
        // The array is built for every remaining mechanism, KERBEROS included, even though
        // KERBEROS only passes the user name.
        final char[] password = config.getPassword().toCharArray();
        // SHA1 and LDAP authenticate against the config's auth database. MONGODB_AWS uses the user
        // name and password as the access key id and secret key, and SCRAM-SHA-256 is the fallback
        // for every other mechanism.
        switch (config.getAuthMode()) {
            case SHA1:
                return MongoCredential.createScramSha1Credential(config.getUsername(), config.getAuthDatabase(), password);
            case LDAP:
                return MongoCredential.createPlainCredential(config.getUsername(), config.getAuthDatabase(), password);
            case KERBEROS:
                return MongoCredential.createGSSAPICredential(config.getUsername());
            case MONGODB_AWS:
                final MongoCredential aws = MongoCredential.createAwsCredential(config.getUsername(), password);
                // The session token property is attached only when the token is non-empty.
                return config.getAwsSessionToken().isEmpty() ? aws
                        : aws.withMechanismProperty(MongoCredential.AWS_SESSION_TOKEN_KEY, config.getAwsSessionToken());
            default:
                return MongoCredential.createScramSha256Credential(config.getUsername(), config.getAuthDatabase(), password);
        }
    }

    /**
     * The TLS context of the config: its client certificate, if it uses one, and the server
     * certificates it trusts (the CA file's, the JDK's trust store's, or any).
     */
    static SSLContext sslContext(ConnectionConfig config) throws GeneralSecurityException, IOException {
        // When this stays null, SSLContext.init falls back to the provider's default key managers.
        KeyManager[] keyManagers = null;
        if (config.usesClientCertificate()) {
            // The same password opens both the PKCS12 file and the private key inside it.
            final char[] password = config.getPrivateKeyPassword().toCharArray();
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(config.getClientCertificate())) {
                keyStore.load(in, password);
            }
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            keyManagers = keys.getKeyManagers();
        }
        TrustManager[] trustManagers;
        switch (config.getCaSource()) {
            case FROM_FILE:
                final KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null, null) creates an empty store that is then filled only with the CA
                // file's certificates.
                trusted.load(null, null);
                try (InputStream in = new FileInputStream(config.getCaFile())) {
                    int i = 0;
                    // Each certificate in the file becomes its own entry (ca0, ca1, …), so a
                    // bundle of three CAs makes all three trusted.
                    for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        trusted.setCertificateEntry("ca" + i++, certificate);
                    }
                }
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(trusted);
                trustManagers = factory.getTrustManagers();
                break;
            // Null trust managers make SSLContext.init use the default trust manager factory.
            case FROM_OS:
                // The JDK's trust store.
                trustManagers = null;
                break;
            // Every other CA source, ALLOW_INVALID included, gets the manager that accepts every
            // server certificate.
            default:
                trustManagers = new TrustManager[] { ANY_CERTIFICATE };
                break;
        }
        final SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source of randomness.
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    /**
     * The servers that an SRV connection's seed list names in DNS.
     */
    public static List<ServerAddress> resolveServerAddresses(ConnectionConfig config) {
        final List<ServerAddress> addresses = new ArrayList<>();
        try {
            final Hashtable<String, String> env = new Hashtable<>();
            // With no provider URL, the JNDI DNS provider uses the system's DNS configuration.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
            final Attribute records = new InitialDirContext(env)
                    .getAttributes("_mongodb._tcp." + config.getSrvHost(), new String[] { "SRV" }).get("SRV");
            // A name with no SRV answer gives null records and so an empty list.
            for (int i = 0; records != null && i < records.size(); i++) {
                // "priority weight port target."
                final String[] parts = records.get(i).toString().split(" ");
                // For example, the record "0 5 27017 a.b.c." gives host a.b.c and port 27017; the
                // trailing dot of the absolute name is dropped.
                addresses.add(new ServerAddress(StringUtils.removeEnd(parts[3], "."), Integer.parseInt(parts[2])));
            }
        } catch (NamingException e) {
            // A DNS failure is logged, and the addresses read so far, possibly none, are returned.
            // A badly formed record's parse exception is not caught here.
            Logger.warn(e, "Could not resolve the seed list {0}", config.getSrvHost());
        }
        return addresses;
    }

    /**
     * Opens an SSH tunnel through the config's SSH server to each of the members.
     */
    public static List<SshTunnel> openTunnels(ConnectionConfig config, List<ReplicaSetMember> members) throws SshTunnelException {
        // Each member gets its own SSH session and local port. When JSch fails, the tunnels
        // already in this list are closed quietly before the SshTunnelException is thrown.
        final List<SshTunnel> tunnels = new ArrayList<>();
        try {
            for (ReplicaSetMember member : members) {
                final Session session = openTunnel(config.getSsh());
                tunnels.add(new SshTunnel(session, session.setPortForwardingL(0, member.getHost(), member.getPort())));
            }
            return tunnels;
        } catch (JSchException e) {
            tunnels.forEach(IOUtils::closeQuietly);
            throw new SshTunnelException("Could not open the SSH tunnel to " + config.getSshHost(), e);
        }
    }

    private static Session openTunnel(SshConnectionSettings ssh) throws JSchException {
        final JSch jsch = new JSch();
        // Read from the user's ~/.ssh when present; without that file, every host counts as
        // unknown.
        final Path knownHosts = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts");
        if (Files.exists(knownHosts)) {
            jsch.setKnownHosts(knownHosts.toString());
        }
        // Key identities are registered on the JSch instance before the session exists, while
        // password mode sets the password on the session itself.
        if (ssh.getAuthMode() == SshCredentialContainer.AUTH_MODE.PRIVATE_KEY) {
            if (ssh.isUsePrivateKeyPassword()) {
                jsch.addIdentity(ssh.getPrivateKeyPath(), ssh.getPrivateKeyPassword().reveal());
            } else {
                jsch.addIdentity(ssh.getPrivateKeyPath());
            }
        }
        final Session session = jsch.getSession(ssh.getUsername(), ssh.getServerDescription().getHost(), ssh.getServerDescription().getPort());
        if (ssh.getAuthMode() == SshCredentialContainer.AUTH_MODE.PASSWORD) {
            session.setPassword(ssh.getSshPassword().reveal());
        }
        // Hosts not yet in known_hosts are accepted; a host that is there must show the key it has there.
        final String knownName = ssh.getServerDescription().getPort() == 22 ? ssh.getServerDescription().getHost()
                : "[" + ssh.getServerDescription().getHost() + "]:" + ssh.getServerDescription().getPort();
        // Hosts on a port other than 22 are looked up under the [host]:port form (for example
        // [db]:2222), and port 22 under the bare host name. A non-empty match turns strict
        // checking on.
        session.setConfig("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(knownName, null).length > 0 ? "yes" : "no");
        // The timeout is given in milliseconds.
        session.connect(TIMEOUT_SECONDS * 1000);
        return session;
    }

    /**
     * Tells the tracker every second how long the connect has taken.
     */
    private Future<?> startHeartbeat(ConnectionConfig config, ProgressTracker progress) {
        // With no tracker there is no heartbeat; connect then holds a null Future and checks for
        // it.
        if (progress == null) {
            return null;
        }
        // Each connect has its own counter. The first tick comes one second after the start, and
        // after three ticks the status reads "Connecting to <name>... 3 s".
        final AtomicInteger seconds = new AtomicInteger();
        return heartbeats.scheduleAtFixedRate(
                () -> progress.setStatus(String.format("Connecting to %s... %d s", config.getName(), seconds.incrementAndGet())),
                1, 1, TimeUnit.SECONDS);
    }

    /**
     * These two helpers let connect run without a tracker by skipping the call when progress is
     * null.
     */
    private static void status(ProgressTracker progress, String message) {
        if (progress != null) {
            progress.setStatus(message);
        }
    }

    private static void finished(ProgressTracker progress, boolean success, String error) {
        if (progress != null) {
            progress.finished(success, error);
        }
    }
}
