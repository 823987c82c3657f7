package t3.utils.ssh;

/**
 * Holder of SSH sign-in credentials.
 */
public interface SshCredentialContainer {

    /**
     * How the SSH user signs in.
     */
    enum AUTH_MODE {
        /**
         * The user signs in either with a password or with a private key.
         */
        PASSWORD, PRIVATE_KEY
    }
}
