/*
 * A checked exception that wraps any cause raised while handling keys, encrypting or decrypting.
 */
package secure.store;

public class CryptoException extends Exception {
    public CryptoException(Throwable t) {
        super(t);
    }
}
