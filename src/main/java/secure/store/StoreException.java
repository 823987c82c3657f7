/*
 * A checked exception raised by SecureStore, carrying either a wrapped cause or a message.
 */
package secure.store;

public class StoreException extends Exception {
    public StoreException(Throwable t) {
        super(t);
    }

    public StoreException(String msg) {
        super(msg);
    }
}
