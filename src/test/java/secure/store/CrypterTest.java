/*
 * Checks Crypter's encryption and keyed hashing once a default key store exists under a temporary
 * user.home. Encryption is deterministic, so equal plaintexts give equal ciphertexts that stores
 * can match on. The data key is kept in a file in the history directory, so a second Crypter
 * hashes names the same way. DatabaseRegistry.closeAll runs once after all the tests and closes
 * the pools they opened.
 */
package secure.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.history.storage.sqlite.pool.DatabaseRegistry;
import t3.history.storage.sqlite.pool.PooledDataSource;
import t3.utils.encryption.CryptoEngine;

class CrypterTest {

    @AfterAll
    static void closeStores() {
        DatabaseRegistry.closeAll();
    }

    @Test
    void encryptsDeterministicallyDecryptsItsOwnTextAndKeepsItsKey(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        CryptoEngine.createDefaultKeyStore();
        Crypter crypter = new Crypter();
        byte[] plain = "crème brûlée".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = crypter.encrypt(plain);

        // stores look rows written with encryptChars up by the encrypted UTF-8 bytes
        assertArrayEquals(encrypted, crypter.encrypt(plain));
        // encryptChars gives the same bytes as encrypting the UTF-8 encoding of the text, accents
        // included.
        assertArrayEquals(encrypted, crypter.encryptChars("crème brûlée".toCharArray()));
        assertArrayEquals(plain, crypter.decrypt(encrypted));
        assertEquals("crème brûlée", crypter.decryptToString(encrypted));
        // Flipping the last bit makes decrypt throw CryptoException instead of returning altered
        // plaintext.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(CryptoException.class, () -> crypter.decrypt(encrypted));

        // the data key is kept in history/c.db, so names hash the same in a new Crypter
        assertTrue(Files.exists(PooledDataSource.historyDir.resolve(Crypter.staticKeyFileName)));
        assertEquals(crypter.hmacMd5Hex("items"), new Crypter().hmacMd5Hex("items"));
        // The 16-byte HMAC-MD5 digest is written as 32 hex characters.
        assertEquals(32, crypter.hmacMd5Hex("items").length());
        assertNotEquals(crypter.hmacMd5Hex("items"), crypter.hmacMd5Hex("items2"));
    }
}
