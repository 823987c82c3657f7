/*
 * Mutable settings for an SSH tunnel: whether it is on, the SSH server, the user, sign-in by
 * password or private key, and whether credentials come from a profile. A new instance starts
 * disabled, pointing at localhost port 22, with password sign-in and empty strings and secrets;
 * the copy constructor builds an independent copy.
 */
package t3.utils.ssh;

import app.utils.connman.server.ReplicaSetMember;
import t3.utils.security.secret.SecureString;

/**
 * The SSH tunnel of a connection: the SSH server and how to sign in to it.
 */
public class SshConnectionSettings implements SshCredentialContainer {
    private boolean enabled;
    /**
     * Port 22 is the standard SSH port.
     */
    private ReplicaSetMember serverDescription = new ReplicaSetMember("localhost", 22);
    private String username = "";
    private AUTH_MODE authMode = AUTH_MODE.PASSWORD;
    /**
     * Starts as a fresh empty secret rather than null.
     */
    private SecureString sshPassword = new SecureString();
    private String privateKeyPath = "";
    private boolean usePrivateKeyPassword;
    /**
     * Kept and copied whether or not usePrivateKeyPassword is set.
     */
    private SecureString privateKeyPassword = new SecureString();
    private boolean credentialsFromProfile;

    public SshConnectionSettings() {
    }

    /**
     * The server description and both secrets are new objects built from the other's, so changing
     * them on the copy leaves the original untouched; the strings, enum and flags need no copying.
     */
    public SshConnectionSettings(SshConnectionSettings other) {
        enabled = other.enabled;
        serverDescription = new ReplicaSetMember(other.serverDescription);
        username = other.username;
        authMode = other.authMode;
        sshPassword = new SecureString(other.sshPassword);
        privateKeyPath = other.privateKeyPath;
        usePrivateKeyPassword = other.usePrivateKeyPassword;
        privateKeyPassword = new SecureString(other.privateKeyPassword);
        credentialsFromProfile = other.credentialsFromProfile;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ReplicaSetMember getServerDescription() {
        return serverDescription;
    }

    /**
     * Keeps the given object itself, not a copy, so later changes the caller makes to it show
     * here; the same holds for both secret setters.
     */
    public void setServerDescription(ReplicaSetMember serverDescription) {
        this.serverDescription = serverDescription;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public AUTH_MODE getAuthMode() {
        return authMode;
    }

    public void setAuthMode(AUTH_MODE authMode) {
        this.authMode = authMode;
    }

    public SecureString getSshPassword() {
        return sshPassword;
    }

    public void setSshPassword(SecureString sshPassword) {
        this.sshPassword = sshPassword;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath;
    }

    public boolean isUsePrivateKeyPassword() {
        return usePrivateKeyPassword;
    }

    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        this.usePrivateKeyPassword = usePrivateKeyPassword;
    }

    public SecureString getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setPrivateKeyPassword(SecureString privateKeyPassword) {
        this.privateKeyPassword = privateKeyPassword;
    }

    public boolean isCredentialsFromProfile() {
        return credentialsFromProfile;
    }

    public void setCredentialsFromProfile(boolean credentialsFromProfile) {
        this.credentialsFromProfile = credentialsFromProfile;
    }
}
