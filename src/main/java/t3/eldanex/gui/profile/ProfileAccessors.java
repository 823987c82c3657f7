/*
 * Shared view of SSH credential fields, implemented by CredentialProfile, whose setters also
 * refresh its last-modified time, and by SshProfileAdapter, which forwards each call to the
 * SshConnectionSettings it wraps, so one editor can work on either.
 */
package t3.eldanex.gui.profile;

import app.utils.connman.server.ReplicaSetMember;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshCredentialContainer;

/**
 * Interface for accessing the parameters of a connection profile either via a {@link CredentialProfile} or an
 * {@link SshProfileAdapter}.
 */
public interface ProfileAccessors {

    ReplicaSetMember getServerDescription();

    void setServerDescription(ReplicaSetMember serverDescription);

    String getUsername();

    void setUsername(String user);

    SshCredentialContainer.AUTH_MODE getAuthMode();

    void setAuthMode(SshCredentialContainer.AUTH_MODE authMode);

    /**
     * CredentialProfile returns the SecureString it holds rather than a copy.
     */
    SecureString getSshPassword();

    void setSshPassword(SecureString password);

    String getPrivateKeyPath();

    void setPrivateKeyPath(String privateKeyPath);

    boolean isUsePrivateKeyPassword();

    void setUsePrivateKeyPassword(boolean usePrivateKeyPassword);

    SecureString getPrivateKeyPassword();

    void setPrivateKeyPassword(SecureString password);



}
