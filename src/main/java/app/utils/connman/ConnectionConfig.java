/*
 * Holds one saved connection with its servers, sign-in, TLS, SSH and display settings, and the
 * helpers that act on them. The copy constructor and copyServers rebuild the secrets, members, SSH
 * settings and appearance as new objects, so an edited copy can be tried out or thrown away.
 * discover opens a blocking progress dialog and waits on the manager's replica set discovery. It
 * then hands the result to the callback and closes the connection that discovery made. Static
 * helpers ask for missing SSH and sign-in secrets before a connect, and prepareForSave blanks the
 * secrets the user chose not to keep; equality and hashing use only the id.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.mongodb.connection.ClusterConnectionMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.server.ReplicaSetMember;
import t3.eldanex.gui.profile.CredentialProfile;
import t3.eldanex.gui.profiles.service.manager.ProfileManager;
import t3.eldanex.gui.profiles.service.manager.ProfileManagerHolder;
import t3.utils.connman.tracking.ConnectionTracker;
import t3.utils.gui.dialogs.AuthPromptType;
import t3.utils.security.secret.SecureString;
import t3.utils.shortcuts.QuickConnectSlot;
import t3.utils.ssh.SshConnectionSettings;
import t3.utils.ssh.SshCredentialContainer;

/**
 * A saved connection: its servers, sign-in, SSL and SSH settings. Two configs are equal when they
 * have the same id.
 */
public class ConnectionConfig implements ConnectionNode {
    /**
     * Each new config gets a fresh random id. The copy constructor keeps it, so a copy equals its
     * source.
     */
    private UUID id = UUID.randomUUID();
    /**
     * A new config sits directly under the root; resolvePath stops when it reaches this id.
     */
    private UUID parentId = ConnectionTracker.getRootId();
    private UUID storeId;
    private UUID secondaryId;
    private String name = "";
    private Instant lastConnected;

    private ConnectionType connectionType = ConnectionType.STANDARD;
    private ReplicaSetType replicaSetType = ReplicaSetType.STANDALONE;
    /**
     * Starts with one default member, so a new standard connection already has a first server for
     * getServerAddress and getServerKey.
     */
    private List<ReplicaSetMember> members = new ArrayList<>(List.of(new ReplicaSetMember()));
    private String srvHost = "";
    private String replicaSetName = "";
    /**
     * Marked transient, so serializers that honour the modifier skip it; the copy constructor
     * still carries it over.
     */
    private transient ClusterConnectionMode clusterMode;

    private AuthMechanism authMode = AuthMechanism.NONE;
    private String username = "";
    private SecureString password = new SecureString();
    /**
     * When false, prepareForSave blanks both the password and the AWS session token.
     */
    private boolean passwordStored = true;
    private SecureString awsSessionToken = new SecureString();
    /**
     * Default sign-in database; getAuthDatabase returns it only for the two SCRAM mechanisms.
     */
    private String database = "admin";

    private boolean sslEnabled;
    private CaSource caSource = CaSource.FROM_OS;
    private String caFile = "";
    private boolean allowInvalidHostnames;
    private boolean clientCertificateUsed;
    private String clientCertificate = "";
    private SecureString privateKeyPassword = new SecureString();
    /**
     * When false, prepareForSave blanks the client certificate's password.
     */
    private boolean privateKeyPasswordStored = true;

    private SshConnectionSettings ssh = new SshConnectionSettings();
    private boolean readOnly;
    private ConnectionAppearance appearance = new ConnectionAppearance();

    public ConnectionConfig() {
    }

    /**
     * Copies every field. The secrets, SSH settings and appearance are rebuilt through their own
     * copy constructors, and the members through copyServers, instead of sharing the other
     * config's objects.
     */
    public ConnectionConfig(ConnectionConfig other) {
        id = other.id;
        parentId = other.parentId;
        storeId = other.storeId;
        secondaryId = other.secondaryId;
        name = other.name;
        lastConnected = other.lastConnected;
        copyServers(other);
        clusterMode = other.clusterMode;
        authMode = other.authMode;
        username = other.username;
        password = new SecureString(other.password);
        passwordStored = other.passwordStored;
        awsSessionToken = new SecureString(other.awsSessionToken);
        database = other.database;
        sslEnabled = other.sslEnabled;
        caSource = other.caSource;
        caFile = other.caFile;
        allowInvalidHostnames = other.allowInvalidHostnames;
        clientCertificateUsed = other.clientCertificateUsed;
        clientCertificate = other.clientCertificate;
        privateKeyPassword = new SecureString(other.privateKeyPassword);
        privateKeyPasswordStored = other.privateKeyPasswordStored;
        ssh = new SshConnectionSettings(other.ssh);
        readOnly = other.readOnly;
        appearance = new ConnectionAppearance(other.appearance);
    }

    /**
     * Takes the servers part (type, members, seed list, replica set name) of the other config.
     */
    public void copyServers(ConnectionConfig other) {
        connectionType = other.connectionType;
        replicaSetType = other.replicaSetType;
        // Builds a new list of new member objects, so editing the members of one config leaves the
        // other's list unchanged.
        members = new ArrayList<>();
        other.members.forEach(m -> members.add(new ReplicaSetMember(m)));
        srvHost = other.srvHost;
        replicaSetName = other.replicaSetName;
    }

    /**
     * Connects with this config's servers and the rest of the given settings, and reports the
     * deployment found there. The connection made for it is closed again.
     */
    public void connect(Shell shell, ConnectionConfig settings, Consumer<ConnectionResult> done) {
        // Starts from a copy of the settings, so neither the settings nor this config are changed,
        // and only the servers part is taken from this config. Example: settings with an SSH
        // tunnel and a password, applied to this config pointing at host A, give a target that
        // uses that tunnel and password against host A.
        final ConnectionConfig target = new ConnectionConfig(settings);
        target.copyServers(this);
        // Uses the shared manager instance, whereas discoverMembers takes the manager as an
        // argument.
        discover(shell, ConnectionManager.getInstance(), target, done);
    }

    /**
     * Finds the members of the deployment this config points at.
     */
    public void discoverMembers(Shell shell, ConnectionManager manager, Consumer<ConnectionResult> done) {
        discover(shell, manager, this, done);
    }

    private static void discover(Shell shell, ConnectionManager manager, ConnectionConfig config, Consumer<ConnectionResult> done) {
        final ProgressTrackerDialog progress = manager.createProgressDialog(shell);
        progress.setConfig(config);
        final com.google.common.util.concurrent.ListenableFuture future = manager.discoverReplicaSet(config, progress);
        // A null future means discovery did not start; no dialog is shown, and the callback still
        // receives a result holding null.
        if (future == null) {
            done.accept(new ConnectionResult(null));
            return;
        }
        // With blocking on, open() returns only once the dialog has closed, so the future is read
        // after that.
        progress.setBlockOnOpen(true);
        progress.open();

        DiscoveryResult result = null;
        try {
            // Any exception from get or from the cast is logged and leaves result null, so done is
            // still called.
            final ActiveConnection connection = (ActiveConnection) future.get();
            result = connection == null ? null : DiscoveryResult.of(connection);
        } catch (Exception e) {
            org.pmw.tinylog.Logger.warn(e, "Discovery failed for {0}", config.getName());
        }
        // The finally closes the connection handed over by the result even when done throws, so a
        // discovered connection is not left open.
        try {
            done.accept(new ConnectionResult(result));
        } finally {
            if (result != null) {
                manager.closeConnection(result.takeConnection());
            }
        }
    }

    /**
     * The nodes from this config's parent up to the root, nearest first.
     *
     * @throws IllegalStateException when a parent is not among the given nodes
     */
    public List<ConnectionNode> resolvePath(List<ConnectionConfig> parents) {
        // Follows parentId links upward. Example: this config's parent is A, A's parent is B, and
        // B's parent is the root, giving [A, B]. A null parent id ends the walk in the same way as
        // the root id.
        final List<ConnectionNode> path = new ArrayList<>();
        UUID current = parentId;
        while (current != null && !current.equals(ConnectionTracker.getRootId())) {
            final UUID wanted = current;
            // Takes the first node with the wanted id; any later node with the same id is never
            // used.
            final ConnectionConfig parent = parents.stream().filter(p -> wanted.equals(p.getId())).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Missing parent " + wanted));
            // A node met a second time means the parent links form a loop. Without this check the
            // walk would never end; contains compares ids through equals.
            if (path.contains(parent)) {
                throw new IllegalStateException("Parent cycle at " + wanted);
            }
            path.add(parent);
            current = parent.getParentId();
        }
        return path;
    }

    /**
     * Drops what the user chose not to keep: passwords not marked as saved.
     */
    public void prepareForSave() {
        // Called before storing: when the password is not marked as saved, it is emptied together
        // with the AWS session token.
        if (!passwordStored) {
            password = new SecureString();
            awsSessionToken = new SecureString();
        }
        if (!privateKeyPasswordStored) {
            privateKeyPassword = new SecureString();
        }
    }

    /**
     * Connection paths whose folder names start with a dot are hidden.
     */
    public static boolean isHidden(String path) {
        // Splits on '/' and checks every segment. So 'a/.b/c' is hidden while 'a/b.c' is not, and
        // null is not hidden.
        return path != null && Arrays.stream(path.split("/")).anyMatch(part -> part.startsWith("."));
    }

    /**
     * @return the quick-connect slot of that name, or null
     */
    public static QuickConnectSlot slotOf(String slot) {
        // Matches the constant name exactly, case included; an unknown or null name gives null
        // rather than an exception.
        return Arrays.stream(QuickConnectSlot.values()).filter(s -> s.name().equals(slot)).findFirst().orElse(null);
    }

    /**
     * Fills in what the connect needs and the config lacks: the SSH credentials of the credential
     * profile (the named one, else the one the connection uses) and an SSH password not saved.
     *
     * @return true when the user cancelled
     */
    public static boolean promptMissing(ConnectionConfig config, Shell shell, String profileName) {
        // Without a profile manager the profile step is skipped, and only the password prompt
        // below can run.
        final ProfileManager profiles = ProfileManagerHolder.getProfileManager().orElse(null);
        if (profiles != null && config.ssh.isEnabled()) {
            final CredentialProfile profile = Strings.isNullOrEmpty(profileName)
                    ? profiles.findProfile(config.getId()) : (CredentialProfile) profiles.findProfileByName(profileName);
            if (profile != null) {
                // The whole SSH settings object is replaced from the profile, so the enabled flag
                // is saved first and then put back.
                final boolean enabled = config.ssh.isEnabled();
                config.ssh = CredentialProfile.toSshSettings(config.ssh, profile);
                config.ssh.setEnabled(enabled);
            }
        }
        // Prompts only when the tunnel uses password sign-in and no password is present. A
        // password from the profile or the saved config therefore skips the dialog.
        if (config.ssh.isEnabled() && config.ssh.getAuthMode() == SshCredentialContainer.AUTH_MODE.PASSWORD
                && config.ssh.getSshPassword().isEmpty()) {
            final InputDialog dialog = new InputDialog(shell, "SSH Password",
                    String.format("Password of %s on %s:", config.getSshUsername(), config.getSshHost()), "", null) {
                @Override
                protected int getInputTextStyle() {
                    // Adds SWT.PASSWORD to the input style so the typed text is masked.
                    return super.getInputTextStyle() | SWT.PASSWORD;
                }
            };
            // Any close other than OK counts as a cancel, and the SSH password is left as it was.
            if (dialog.open() != Window.OK) {
                return true;
            }
            // The typed password goes into the SSH settings, which may be the ones just built from
            // the profile.
            config.ssh.setSshPassword(new SecureString(dialog.getValue()));
        }
        return false;
    }

    /**
     * Asks for the sign-in the config needs and has not saved: user and password, or only the
     * password for a client certificate.
     *
     * @return true when the user cancelled
     */
    public static boolean promptForCredentials(Shell shell, String title, String message, ConnectionConfig config,
                                               Consumer<String> password, Consumer<String> username, AuthPromptType type) {
        // A client-certificate prompt checks the key password; any other type checks the sign-in
        // password. When that secret is non-empty, nothing is asked and false is returned.
        final boolean saved = type == AuthPromptType.CLIENT_CERTIFICATE
                ? !config.privateKeyPassword.isEmpty() : !config.password.isEmpty();
        if (saved) {
            return false;
        }
        // The dialog starts with the config's user name. The values entered go to the two
        // callbacks and are not written to the config here.
        final CredentialPromptDialog dialog = new CredentialPromptDialog(shell, title, message, type, config.getUsername());
        if (dialog.open() != Window.OK) {
            return true;
        }
        username.accept(dialog.getUsername());
        password.accept(dialog.getPassword());
        return false;
    }

    /**
     * The hosts as "host:port", or the seed list name for an SRV connection.
     */
    public List<String> getHosts() {
        // An SRV connection gives its one seed list name, or an empty list when the name is null
        // or empty. Every other type gives each member as host:port, in member order.
        if (connectionType == ConnectionType.SRV) {
            return Strings.isNullOrEmpty(srvHost) ? List.of() : List.of(srvHost);
        }
        return members.stream().map(ReplicaSetMember::getHostAndPort).toList();
    }

    /**
     * The first host, which identifies the server of this connection.
     */
    public String getServerKey() {
        // Null when there are no hosts, for example an SRV connection with an empty seed list
        // name.
        final List<String> hosts = getHosts();
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    /**
     * Sign-in through LDAP (PLAIN) is an enterprise server's connection form.
     */
    public boolean usesEnterpriseUri() {
        return authMode == AuthMechanism.LDAP;
    }

    public boolean usesSshTunnel() {
        return ssh.isEnabled();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public UUID getStoreId() {
        return storeId;
    }

    public void setStoreId(UUID storeId) {
        this.storeId = storeId;
    }

    public UUID getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(UUID secondaryId) {
        this.secondaryId = secondaryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Instant getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(Instant lastConnected) {
        this.lastConnected = lastConnected;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public ReplicaSetType getReplicaSetType() {
        return replicaSetType;
    }

    public void setReplicaSetType(ReplicaSetType replicaSetType) {
        this.replicaSetType = replicaSetType;
    }

    public List<ReplicaSetMember> getReplicaSetMembers() {
        return members;
    }

    /**
     * Whether a member is an IPv6 address (or a name that resolves to one).
     */
    public boolean isIpv6Enabled() {
        // True when any member reports IPv6; an empty member list gives false.
        return members.stream().anyMatch(ReplicaSetMember::isIPv6);
    }

    public void setReplicaSetMembers(ReplicaSetMember[] members) {
        // Copies the array into a new modifiable list, so later changes to the array do not show
        // here.
        this.members = new ArrayList<>(Arrays.asList(members));
    }

    /**
     * The first server of the connection, or null when it has none.
     */
    public ReplicaSetMember getServerAddress() {
        return members.isEmpty() ? null : members.get(0);
    }

    public Collection<ReplicaSetMember> getSeedServers() {
        return members;
    }

    /**
     * Returns the same field as getSrvHost.
     */
    public String getSeedlistServer() {
        return srvHost;
    }

    public String getSrvHost() {
        return srvHost;
    }

    public void setSrvHost(String srvHost) {
        this.srvHost = srvHost;
    }

    public String getReplicaSetName() {
        return replicaSetName;
    }

    public void setReplicaSetName(String replicaSetName) {
        this.replicaSetName = replicaSetName;
    }

    public ClusterConnectionMode getClusterConnectionMode() {
        return clusterMode;
    }

    public void setClusterMode(ClusterConnectionMode clusterMode) {
        this.clusterMode = clusterMode;
    }

    public AuthMechanism getAuthMode() {
        return authMode;
    }

    public void setAuthMode(AuthMechanism authMode) {
        this.authMode = authMode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // Null is stored as an empty string, so getUsername never returns null.
        this.username = Strings.nullToEmpty(username);
    }

    public String getPassword() {
        return password.reveal();
    }

    public void setPassword(String password, boolean stored) {
        // Sets the secret and its saved flag together; prepareForSave reads the flag.
        this.password = new SecureString(password);
        this.passwordStored = stored;
    }

    public boolean hasPassword() {
        return password.isPresent();
    }

    public SecureString getPasswordSecret() {
        return password;
    }

    /**
     * The session token of temporary AWS credentials, given with the access key (user name) and
     * the secret key (password).
     */
    public String getAwsSessionToken() {
        return awsSessionToken.reveal();
    }

    public void setAwsSessionToken(String awsSessionToken) {
        this.awsSessionToken = new SecureString(awsSessionToken);
    }

    public boolean isPasswordStored() {
        return passwordStored;
    }

    public void setPasswordStored(boolean passwordStored) {
        this.passwordStored = passwordStored;
    }

    /**
     * The database the user signs in to.
     */
    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    /**
     * The database the connection signs in against: the database for SCRAM users, $external for
     * the users that the server does not keep itself, none without sign-in.
     */
    public String getAuthDatabase() {
        // Examples: NONE gives an empty string, and SHA256 with database 'admin' gives 'admin'.
        // X509, LDAP, KERBEROS, MONGODB_AWS and MONGODB_OIDC all fall to the default and give
        // '$external'.
        switch (authMode) {
            case NONE:
                return "";
            case SHA1:
            case SHA256:
                return database;
            default:
                return "$external";
        }
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    /**
     * Which certificates the TLS connection trusts for the server.
     */
    public CaSource getCaSource() {
        return caSource;
    }

    public void setCaSource(CaSource caSource) {
        this.caSource = caSource;
    }

    /**
     * The CA certificates (PEM) trusted with {@link CaSource#FROM_FILE}.
     */
    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(String caFile) {
        this.caFile = Strings.nullToEmpty(caFile);
    }

    public boolean allowsInvalidHostnames() {
        return allowInvalidHostnames;
    }

    public void setAllowInvalidHostnames(boolean allowInvalidHostnames) {
        this.allowInvalidHostnames = allowInvalidHostnames;
    }

    public boolean usesClientCertificate() {
        return clientCertificateUsed;
    }

    public void setClientCertificateUsed(boolean clientCertificateUsed) {
        this.clientCertificateUsed = clientCertificateUsed;
    }

    /**
     * The client certificate's PKCS#12 file.
     */
    public String getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(String clientCertificate) {
        this.clientCertificate = Strings.nullToEmpty(clientCertificate);
    }

    /**
     * The client certificate's password.
     */
    public String getPrivateKeyPassword() {
        return privateKeyPassword.reveal();
    }

    public void setPrivateKeyPassword(String password, boolean stored) {
        this.privateKeyPassword = new SecureString(password);
        this.privateKeyPasswordStored = stored;
    }

    public boolean isPrivateKeyPasswordStored() {
        return privateKeyPasswordStored;
    }

    /**
     * The client certificate's file when the connection uses one, else empty.
     */
    public String getKeyFile() {
        // Example: with clientCertificateUsed false and a file path set, the result is still an
        // empty string.
        return clientCertificateUsed ? clientCertificate : "";
    }

    public boolean hasKeyPassword() {
        return privateKeyPassword.isPresent();
    }

    public SecureString getKeyPassword() {
        return privateKeyPassword;
    }

    public SshConnectionSettings getSsh() {
        return ssh;
    }

    public void setSsh(SshConnectionSettings ssh) {
        this.ssh = ssh;
    }

    public String getSshUsername() {
        return ssh.getUsername();
    }

    public String getSshHost() {
        return ssh.getServerDescription().getHostAndPort();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public ConnectionAppearance getAppearance() {
        return appearance;
    }

    /**
     * The certificates that the connections trust (the system's, through Java's default trust
     * store), written to a PEM file for the database tools.
     */
    public String getOsCertificatePath() throws IOException {
        final StringBuilder pem = new StringBuilder();
        try {
            // Initialising with a null key store makes the factory use Java's default trust store.
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        // Each accepted issuer is written as base64 of its encoded form, in
                        // 64-character lines between PEM markers.
                        pem.append("-----BEGIN CERTIFICATE-----\n")
                                .append(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded()))
                                .append("\n-----END CERTIFICATE-----\n");
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            // A failure to read the trust store surfaces as an IOException, the method's only
            // checked exception.
            throw new IOException("Could not read the trusted certificates", e);
        }
        // Each call writes a new temporary file, which is removed when the JVM exits, and returns
        // that file's path.
        final Path file = Files.createTempFile("trusted-certificates", ".pem");
        file.toFile().deleteOnExit();
        return Files.writeString(file, pem).toString();
    }

    /**
     * The name with the servers, e.g. "local (localhost:27017)".
     */
    public String getDescription() {
        // Example: name 'local' with members a:1 and b:2 gives 'local (a:1, b:2)'; with no hosts
        // it gives 'local ()'.
        return name + " (" + String.join(", ", getHosts()) + ")";
    }

    /**
     * The details shown for the connection, label by label.
     */
    public Map<String, String> describe() {
        // The keys are inserted in display order, and LinkedHashMap keeps that order.
        final Map<String, String> details = new java.util.LinkedHashMap<>();
        details.put("Server", connectionType == ConnectionType.SRV ? "mongodb+srv://" + srvHost : String.join(", ", getHosts()));
        // Lower-cases the enum name and turns underscores into spaces, so STANDALONE shows as
        // 'standalone'.
        details.put("Type", replicaSetType.name().toLowerCase().replace('_', ' '));
        // Example: SHA256 with user 'app' and database 'admin' shows 'SCRAM-SHA-256, app@admin'.
        details.put("Authentication", authMode == AuthMechanism.NONE ? "None" : authMode.getTitle() + ", " + username + "@" + database);
        details.put("SSL", sslEnabled ? "Yes" : "No");
        details.put("SSH tunnel", ssh.isEnabled() ? getSshUsername() + "@" + getSshHost() : "No");
        details.put("Read-only", readOnly ? "Yes" : "No");
        return details;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so an edited copy with changed settings still equals its original.
        return o instanceof ConnectionConfig && Objects.equals(id, ((ConnectionConfig) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
