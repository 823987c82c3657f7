package t3.utils.encryption;

/**
 * Where the encryption key is kept: the default key store opens without a password, the private
 * one only with the user's password.
 */
public enum KeyStoreKind {
    /**
     * Needs no password from the user; the key store opens at start without asking.
     */
    DefaultKeyStore,
    /**
     * Opened only with the password the user set for it.
     */
    PrivateKeyStore
}
