package t3.history.storage.sqlite.pool;

import secure.store.Crypter;
import secure.store.CryptoException;
import app.utils.connman.ActiveConnection;

/**
 * Derives a hashed database file name for a connection.
 */
public class DatabaseLocator {
    /**
     * Its id is mixed into the hash as a salt, so names differ between connections.
     */
    private final ActiveConnection environment;
    private final String fileName;


    public DatabaseLocator(ActiveConnection environment, String fileName) {
        this.environment = environment;
        this.fileName = fileName;
    }


    /**
     * Calculates hashed filename.
     */
    public String hashedFileName() throws CryptoException {
        // The salt goes before the file name: an HMAC-MD5 hex of salt plus fileName. The
        // connection's id is its salt.
        String salt = environment.getConfig().getId().toString();
        Crypter crypter = new Crypter();
        return crypter.hmacMd5Hex(salt + this.fileName);
    }
}
