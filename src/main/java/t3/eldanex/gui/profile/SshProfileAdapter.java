package t3.eldanex.gui.profile;

import app.utils.connman.server.ReplicaSetMember;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshConnectionSettings;
import t3.utils.ssh.SshCredentialContainer;

/**
 * Adapts an SSH connection settings to the profile accessors.
 */
public class SshProfileAdapter implements ProfileAccessors {
    /** The SSH settings being adapted. */
    private SshConnectionSettings settings;

    /**
     * Create an instance of this class for the given SSH settings.
     * @param settings the settings to wrap.
     */
    public SshProfileAdapter(SshConnectionSettings settings) {
        // The settings object is held by reference, not copied, so every setter below changes the
        // caller's instance directly.
        this.settings = settings;
    }

    /**
     * Get the SSH settings this instance adapts.
     * @return the result
     */
    public SshConnectionSettings getSshSettings() {
        return settings;
    }

    /**
     * Set the SSH settings this instance adapts.
     * @param settings the new settings
     */
    public void setSshSettings(SshConnectionSettings settings) {
        // Replacing the settings redirects all later accessor calls; null here makes every
        // accessor throw.
        this.settings = settings;
    }

    @Override
    public ReplicaSetMember getServerDescription() {
        // Pure delegation: unlike CredentialProfile, nothing here records a modification time.
        return settings.getServerDescription();
    }

    @Override
    public void setServerDescription(ReplicaSetMember serverDescription) {
        settings.setServerDescription(serverDescription);
    }

    @Override
    public String getUsername() {
        return settings.getUsername();
    }

    @Override
    public void setUsername(String username) {
        settings.setUsername(username);
    }

    @Override
    public SshCredentialContainer.AUTH_MODE getAuthMode() {
        return settings.getAuthMode();
    }

    @Override
    public void setAuthMode(SshCredentialContainer.AUTH_MODE authMode) {
        settings.setAuthMode(authMode);
    }

    @Override
    public SecureString getSshPassword() {
        return settings.getSshPassword();
    }

    @Override
    public void setSshPassword(SecureString sshPassword) {
        // The SecureString is stored as given, so the settings and the caller share one instance.
        settings.setSshPassword(sshPassword);
    }

    @Override
    public String getPrivateKeyPath() {
        return settings.getPrivateKeyPath();
    }

    @Override
    public void setPrivateKeyPath(String privateKeyPath) {
        settings.setPrivateKeyPath(privateKeyPath);
    }

    @Override
    public boolean isUsePrivateKeyPassword() {
        return settings.isUsePrivateKeyPassword();
    }

    @Override
    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        settings.setUsePrivateKeyPassword(usePrivateKeyPassword);
    }

    @Override
    public SecureString getPrivateKeyPassword() {
        return settings.getPrivateKeyPassword();
    }

    @Override
    public void setPrivateKeyPassword(SecureString privateKeyPassword) {
        settings.setPrivateKeyPassword(privateKeyPassword);
    }
}
