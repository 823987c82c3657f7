/*
 * Holds the content, salt and key for one encryption; each with-method stores its array and
 * returns the same request so calls chain.
 */
package t3.utils.crypto;

/**
 * What to encrypt, with the key and salt to encrypt it with.
 */
public class EncryptRequest {
    private byte[] content;
    /**
     * May be null; the engine then derives its subkeys from the key alone.
     */
    private byte[] salt;
    private byte[] key;

    public EncryptRequest withContent(byte[] content) {
        this.content = content;
        return this;
    }

    public EncryptRequest withSalt(byte[] salt) {
        this.salt = salt;
        return this;
    }

    public EncryptRequest withKey(byte[] key) {
        this.key = key;
        return this;
    }

    public byte[] getContent() {
        return content;
    }

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getKey() {
        return key;
    }
}
