package t3.history.storage.model;

/**
 * The history data key, encrypted under the master key, with the salt used for it.
 */
public class StoredKey {
    private final byte[] encryptedKey;
    private final byte[] salt;

    /**
     * The arrays are kept as given; the caller and this object share them.
     */
    public StoredKey(byte[] encryptedKey, byte[] salt) {
        this.encryptedKey = encryptedKey;
        this.salt = salt;
    }

    public byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public byte[] getSalt() {
        return salt;
    }
}
