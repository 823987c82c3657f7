/*
 * Holds the ciphertext, salt and key for one decryption; each with-method stores its array and
 * returns the same request so calls chain.
 */
package t3.utils.crypto;

/**
 * What to decrypt, with the key and salt it was encrypted with.
 */
public class DecryptRequest {
    /**
     * The encryption engine reads the first 16 bytes of this as the IV.
     */
    private byte[] content;
    private byte[] salt;
    private byte[] key;

    public DecryptRequest withContent(byte[] content) {
        this.content = content;
        return this;
    }

    public DecryptRequest withSalt(byte[] salt) {
        this.salt = salt;
        return this;
    }

    public DecryptRequest withKey(byte[] key) {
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
