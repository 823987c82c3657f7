/*
 * Holds one data key and salt for the key database, and uses them to encrypt, decrypt and compute
 * HMAC digests. The constructor runs loadKeys once. That either unwraps the stored key record with
 * the engine's master key or, on first use, generates a key and salt, wraps them and stores them,
 * so later instances load the same pair. Every encrypt and decrypt method passes that same salt
 * and key to the CryptoEngine singleton. The static rekey re-wraps the stored key when the master
 * key changes, and reset closes all databases and deletes the history directory.
 */
package secure.store;

import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.io.FileUtils;
import org.pmw.tinylog.Logger;

import t3.history.storage.sqlite.pool.DatabaseRegistry;
import t3.history.storage.sqlite.pool.PooledDataSource;
import t3.history.storage.repository.KeyRepository;
import t3.history.storage.model.StoredKey;
import t3.history.storage.connection.DbConnection;
import t3.utils.crypto.DecryptRequest;
import t3.utils.crypto.EncryptRequest;
import t3.utils.encryption.CryptoEngine;

public class Crypter {
    /**
     * The alias handed to DatabaseRegistry for the key database; loadKeys and rekey both open that
     * database through it.
     */
    private static final String alias = "c";
    /**
     * Derived from the alias, so the alias "c" gives "c.db".
     */
    public static final String staticKeyFileName = alias + ".db";

    /**
     * Holds the data key in unwrapped form: either the result of decrypting the stored record with
     * the master key, or the freshly generated key.
     */
    private final byte[] wrappedKey;
    /**
     * The salt stored next to the key; this same salt goes into every request this instance
     * builds, and it was also used when the key was wrapped.
     */
    private final byte[] passwordSalt;

    public Crypter() throws CryptoException {
        // loadKeys returns the key first and the salt second; swapping these indices would feed
        // the salt in as the key.
        var keys = loadKeys();
        wrappedKey = keys[0];
        passwordSalt = keys[1];
    }

    /**
     * Unlike decrypt, this method catches nothing, so any unchecked exception from the engine
     * reaches the caller as it is.
     */
    public byte[] encrypt(byte[] content) {
        var request = new EncryptRequest()
                .withContent(content)
                .withSalt(passwordSalt)
                .withKey(wrappedKey);
        return CryptoEngine.getInstance().encrypt(request);
    }

    public byte[] encryptChars(char[] content) {
        // The char variant takes the salt and key as plain arguments instead of a request object;
        // SecureStore uses it for text fields such as names and key parts.
        return CryptoEngine.getInstance().encryptChars(content, passwordSalt, wrappedKey);
    }

    /**
     * Any exception from the engine, checked or unchecked, is wrapped in CryptoException so
     * callers handle a single type.
     */
    public byte[] decrypt(byte[] content) throws CryptoException {
        try {
            var request = new DecryptRequest()
                    .withContent(content)
                    .withSalt(passwordSalt)
                    .withKey(wrappedKey);
            return CryptoEngine.getInstance().decrypt(request);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Decrypts to bytes, has the engine convert them to chars, then builds the String. The salt
     * and key are the same as in decrypt, and any failure becomes a CryptoException.
     */
    public String decryptToString(byte[] content) throws CryptoException {
        try {
            var request = new DecryptRequest()
                    .withContent(content)
                    .withSalt(passwordSalt)
                    .withKey(wrappedKey);
            var decrypted = CryptoEngine.getInstance().decrypt(request);
            var chars = CryptoEngine.getInstance().toChars(decrypted);
            return new String(chars);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Uses the data key as the HMAC key, so the same input gives the same hex digest for as long
     * as the stored key is unchanged; SecureStore looks up collections by this digest.
     */
    public String hmacMd5Hex(String content) {
        return new HmacUtils("HmacMD5", wrappedKey).hmacHex(content);
    }

    /**
     * Runs on every construction. Any failure is logged and rethrown as CryptoException, so a
     * Crypter is never built without a key.
     */
    private byte[][] loadKeys() throws CryptoException {
        try {
            var connection = new DbConnection(DatabaseRegistry.acquire(alias));
            var keyRepository = new KeyRepository(connection);

            // Creates the key table first so that findKey also works on a fresh database.
            connection.run(() -> keyRepository.createTable());

            var storedKeyOrNull = (Optional) connection.call(() -> keyRepository.findKey());
            if (storedKeyOrNull.isPresent()) {
                var storedKey = (StoredKey) storedKeyOrNull.get();
                var encryptedSerializedWrappedKey = storedKey.getEncryptedKey();
                var passwordSalt = storedKey.getSalt();

                // Unwrap the stored key with the engine's master key
                var r = new DecryptRequest()
                        .withContent(encryptedSerializedWrappedKey)
                        .withSalt(passwordSalt)
                        .withKey(CryptoEngine.getInstance().masterKey());
                // These decrypted bytes are the data key itself; within this class the database
                // only ever receives the wrapped form.
                var wrappedKey = CryptoEngine.getInstance().decrypt(r);

                return new byte[][]{wrappedKey, passwordSalt};
            } else {  // No such key, generate new one
                var engine = CryptoEngine.getInstance();
                // The new key and salt are both kept: the salt wraps the key here and is also used
                // for all later data encryption.
                var plaintext = engine.generateKey();
                var password = engine.generateSalt();
                var encrypt = new EncryptRequest().
                        withContent(plaintext).
                        withSalt(password).
                        withKey(engine.masterKey());
                var encryptedSerializedWrappedKey = engine.encrypt(encrypt);

                // Only the wrapped key and the salt are persisted; the plaintext key goes back to
                // the constructor and stays in memory.
                connection.run(() -> keyRepository.insert(new StoredKey(encryptedSerializedWrappedKey, password)));
                return new byte[][]{plaintext, password};
            }
        } catch (Exception e) {
            Logger.error(e);
            throw new CryptoException(e);
        }
    }

    /**
     * Moves the stored data key from oldEngine's master key to newEngine's without changing the
     * key or the salt, so data already encrypted with that key stays readable.
     */
    public static void rekey(CryptoEngine oldEngine, CryptoEngine newEngine) throws CryptoException {
        try {
            var connection = new DbConnection(DatabaseRegistry.acquire(alias));
            var keyRepository = new KeyRepository(connection);

            // If the database has no table named "ektn", rekey returns without changing anything.
            if (!((List) connection.call(() -> keyRepository.listTables())).contains("ektn")) {
                return;
            }

            var storedKeyOrNull = (Optional) connection.call(() -> keyRepository.findKey());
            // A table with no key row counts as an error: the RuntimeException below is caught,
            // logged and rethrown as CryptoException.
            if (storedKeyOrNull.isPresent()) {
                var storedKey = (StoredKey) storedKeyOrNull.get();
                var encryptedSerializedWrappedKey = storedKey.getEncryptedKey();
                var passwordSalt = storedKey.getSalt();

                var r = new DecryptRequest()
                        .withContent(encryptedSerializedWrappedKey)
                        .withSalt(passwordSalt)
                        .withKey(oldEngine.masterKey());
                var wrappedKey = oldEngine.decrypt(r);

                var encrypt = new EncryptRequest().
                        withContent(wrappedKey).
                        withSalt(passwordSalt).
                        withKey(newEngine.masterKey());
                var reencryptedSerializedWrappedKey = newEngine.encrypt(encrypt);

                // The delete and the insert run in one connection.run call, which leaves the table
                // holding only the re-wrapped record.
                connection.run(() -> {
                    keyRepository.deleteAll();
                    keyRepository.insert(new StoredKey(reencryptedSerializedWrappedKey, passwordSalt));
                });
            } else {
                throw new RuntimeException("No encryption key was found");
            }
        } catch (Exception e) {
            Logger.error(e);
            throw new CryptoException(e);
        }
    }

    /**
     * Deletes the history with its data key, which can't be unwrapped once the key store was reset
     * to a new master key; the next Crypter makes a new data key.
     */
    public static void reset() {
        // The pools are closed before the directory is deleted; deleteQuietly swallows delete
        // failures, so a failed delete is not reported.
        DatabaseRegistry.closeAll();
        FileUtils.deleteQuietly(PooledDataSource.historyDir.toFile());
    }
}
