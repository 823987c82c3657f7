package t3.eldanex.gui.profile;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import app.utils.connman.server.ReplicaSetMember;
import app.utils.connman.server.ServerDescriptionException;
import t3.utils.security.secret.SecureString;
import t3.utils.security.secret.SecureStringConverter;
import t3.utils.ssh.SshConnectionSettings;
import t3.utils.ssh.SshCredentialContainer;

/**
 * An entity class for storing the SSH connection credentials.
 */
public class CredentialProfile implements ProfileAccessors {
    /**
     * Type tag for this kind of profile.
     */
    public static final String TYPE = "SshCredential";

    /**
     * Written into every map from toMap; fromMap does not read it back.
     */
    private static final int VERSION = 1;

    /** The profile's name. */
    protected String name;

    /** The last time this profile was modified. */
    protected Instant lastModified = Instant.now();

    /**
     * Defaults keep every field non-null, which equals relies on, since it calls equals on each
     * field without null checks.
     */
    private ReplicaSetMember serverDescription = new ReplicaSetMember("localhost", 22);
    private String username = "";
    private SshCredentialContainer.AUTH_MODE authMode = SshCredentialContainer.AUTH_MODE.PASSWORD;
    private SecureString sshPassword = new SecureString();
    private String privateKeyPath = "";
    private boolean usePrivateKeyPassword = false;
    private SecureString privateKeyPassword = new SecureString();

    /** Construct a new instance of this class. */
    public CredentialProfile() {
        this("");
    }

    /**
     * Construct a new instance of this class with the given name.
     * @param name the name
     */
    public CredentialProfile(String name) {
        // Construction does not call updateLastModified; lastModified keeps its initializer value.
        this.name = name;
    }

    /**
     * Make a copy of the given profile.  The server description is copied, the passwords are shared with the original.
     * @param profile the profile to copy
     * @return the copy, or null if the given profile is null
     */
    public static CredentialProfile copy(CredentialProfile profile) {
        if (profile == null) return null;
        CredentialProfile copy = new CredentialProfile(profile.getName());
        // Only the server description is copied; the SecureString passwords are the same objects
        // as in the original, so changes made to them in place show in both.
        copy.setServerDescription(new ReplicaSetMember(profile.getServerDescription()));
        copy.setUsername(profile.getUsername());
        copy.setAuthMode(profile.getAuthMode());
        // Sharing, not copying: unlike toSshSettings and fromSshSettings, which wrap passwords in
        // new SecureString instances.
        copy.setSshPassword(profile.getSshPassword());
        copy.setPrivateKeyPath(profile.getPrivateKeyPath());
        copy.setUsePrivateKeyPassword(profile.isUsePrivateKeyPassword());
        copy.setPrivateKeyPassword(profile.getPrivateKeyPassword());
        return copy;
    }

    /**
     * Make a copy of the provided SSH connection settings populated with the credentials from a CredentialProfile.
     * @param base the base SSH connection settings to be copied
     * @param sw the credential source
     * @return the copy
     */
    public static SshConnectionSettings toSshSettings(SshConnectionSettings base,
                                                      CredentialProfile sw) {
        // The base settings are copied first, so anything not overwritten below comes from base.
        SshConnectionSettings ssh = new SshConnectionSettings(base);
        ssh.setServerDescription(new ReplicaSetMember(sw.getServerDescription()));
        ssh.setAuthMode(sw.getAuthMode());
        ssh.setUsername(sw.getUsername());
        ssh.setSshPassword(new SecureString(sw.getSshPassword()));
        ssh.setPrivateKeyPath(sw.getPrivateKeyPath());
        ssh.setUsePrivateKeyPassword(sw.isUsePrivateKeyPassword());
        ssh.setPrivateKeyPassword(new SecureString(sw.getPrivateKeyPassword()));
        // Marks these settings as taking their credentials from a profile.
        ssh.setCredentialsFromProfile(true);
        return ssh;
    }

    /**
     * Copy the provided SSH connection settings into a new instance of this class.
     * @param ssh the settings
     * @param name the name
     * @return the copy
     */
    public static CredentialProfile fromSshSettings(SshConnectionSettings ssh,
                                                    String name) {
        CredentialProfile p = new CredentialProfile(name);
        p.setServerDescription(new ReplicaSetMember(ssh.getServerDescription()));
        p.setUsername(ssh.getUsername());
        p.setAuthMode(ssh.getAuthMode());
        p.setSshPassword(new SecureString(ssh.getSshPassword()));
        p.setPrivateKeyPath(ssh.getPrivateKeyPath());
        p.setUsePrivateKeyPassword(ssh.isUsePrivateKeyPassword());
        p.setPrivateKeyPassword(new SecureString(ssh.getPrivateKeyPassword()));
        return p;
    }

    /**
     * Create an instance of {@link CredentialProfile} based on the provided map.
     * @param map the map defining a CredentialProfile
     * @return the result
     */
    public static CredentialProfile fromMap(Map map) {
        CredentialProfile p = new CredentialProfile();
        // No defaults are applied: keys missing from the map leave these fields null, which makes
        // equals throw later.
        p.name = (String) map.get("name");
        // Expects an Instant already in the map, not a string.
        p.lastModified = (Instant) map.get("lastModified");
        try {
            // The server description is stored as text by toMap and parsed back here.
            p.serverDescription = ReplicaSetMember.parse((String) map.get("serverDescription"));
        }  catch (ServerDescriptionException ex) {
            // An unparsable description falls back to the SSH default rather than failing the
            // whole load.
            p.serverDescription = new ReplicaSetMember("localhost", 22);
        }
        p.username = (String) map.get("username");
        p.authMode = (SshCredentialContainer.AUTH_MODE) map.get("authMode");
        p.sshPassword = SecureStringConverter.decryptOrEmpty((String) map.get("sshPassword"));
        p.privateKeyPath = (String) map.get("privateKeyPath");
        // Unboxing: a missing or null value throws NullPointerException.
        p.usePrivateKeyPassword = (Boolean) map.get("usePrivateKeyPassword");
        p.privateKeyPassword = SecureStringConverter.decryptOrEmpty((String) map.get("privateKeyPassword"));
        return p;
    }

    /**
     * Return this profile as a map.
     * @param profile the profile to map
     * @return the map
     */
    public static Map toMap(CredentialProfile profile) {
        // LinkedHashMap keeps the keys in the order they are written here.
        Map m = new LinkedHashMap();
        m.put("name", profile.getName());
        m.put("lastModified", profile.getLastModified());
        m.put("version", VERSION);
        // Stored via toString so that fromMap can parse it back.
        m.put("serverDescription", profile.getServerDescription().toString());
        m.put("username", profile.getUsername());
        m.put("authMode", profile.getAuthMode());
        // Passwords are kept encrypted with the key store's key, as those of the connections are.
        m.put("sshPassword", SecureStringConverter.encryptOrEmpty(profile.getSshPassword()));
        m.put("privateKeyPath", profile.getPrivateKeyPath());
        m.put("usePrivateKeyPassword", profile.isUsePrivateKeyPassword());
        m.put("privateKeyPassword", SecureStringConverter.encryptOrEmpty(profile.getPrivateKeyPassword()));
        return m;
    }

    /**
     * Get the name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name.  This method also sets the last modified time.
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
        updateLastModified();
    }

    /**
     * Set the last modified time to right now.
     */
    protected void updateLastModified() {
        lastModified = Instant.now();
    }

    /**
     * Get the last modified time.
     * @return the result
     */
    public Instant getLastModified() {
        return lastModified;
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverDescription, username, authMode, sshPassword, privateKeyPath,
                usePrivateKeyPassword, privateKeyPassword);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialProfile that = (CredentialProfile) o;
        return usePrivateKeyPassword == that.usePrivateKeyPassword &&
                serverDescription.equals(that.serverDescription) &&
                username.equals(that.username) &&
                authMode == that.authMode &&
                sshPassword.equals(that.sshPassword) &&
                privateKeyPath.equals(that.privateKeyPath) &&
                privateKeyPassword.equals(that.privateKeyPassword);
    }

    //region --- POJO accessors ---

    @Override
    public ReplicaSetMember getServerDescription() {
        return serverDescription;
    }

    @Override
    public void setServerDescription(ReplicaSetMember serverDescription) {
        this.serverDescription = serverDescription;
        // Every setter refreshes lastModified, including ones called by copy and fromSshSettings.
        updateLastModified();
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
        updateLastModified();
    }

    @Override
    public SshCredentialContainer.AUTH_MODE getAuthMode() {
        return authMode;
    }

    @Override
    public void setAuthMode(SshCredentialContainer.AUTH_MODE authMode) {
        this.authMode = authMode;
        updateLastModified();
    }

    @Override
    public SecureString getSshPassword() {
        return sshPassword;
    }

    @Override
    public void setSshPassword(SecureString sshPassword) {
        this.sshPassword = sshPassword;
        updateLastModified();
    }

    @Override
    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    @Override
    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
        updateLastModified();
    }

    @Override
    public boolean isUsePrivateKeyPassword() {
        return usePrivateKeyPassword;
    }

    @Override
    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        this.usePrivateKeyPassword = usePrivateKeyPassword;
        updateLastModified();
    }

    @Override
    public SecureString getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    @Override
    public void setPrivateKeyPassword(SecureString privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
        updateLastModified();
    }

    //endregion

}
