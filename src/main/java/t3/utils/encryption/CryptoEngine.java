package t3.utils.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.crypto.DecryptRequest;
import t3.utils.crypto.EncryptRequest;

/**
 * The program's encryption key and the key stores that keep it. The active key is the master key
 * of {@link #getInstance()}. Encryption is deterministic for a given key and salt (the IV is
 * derived from the content), so stores can look entries up by their ciphertext, and decrypting
 * with another key fails.
 */
public final class CryptoEngine {
    private static final String DEFAULT_KEY_STORE = "default.keystore";
    private static final String PRIVATE_KEY_STORE = "private.keystore";
    private static final String KEY_ALIAS = "master";
    /**
     * The default store opens without user input, using this fixed password.
     */
    private static final char[] DEFAULT_KEY_STORE_PASSWORD = "default".toCharArray();
    /**
     * The AES block size; the IV is the first 16 bytes of a 32-byte HMAC.
     */
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * One key for the whole program, read and set from several threads.
     */
    private static volatile SecretKey activeKey;

    private final SecretKey masterKey;

    private CryptoEngine(SecretKey masterKey) {
        this.masterKey = masterKey;
    }

    /**
     * @return the engine whose master key is the active key
     */
    public static CryptoEngine getInstance() {
        // Each call captures the key active at that moment; a later setActiveKey does not change
        // an engine already returned. With no active key, masterKey() throws.
        return new CryptoEngine(activeKey);
    }

    public static boolean isInitialized() {
        return activeKey != null;
    }

    public static void setActiveKey(SecretKey key) {
        activeKey = key;
    }

    public static SecretKey currentKey() {
        return activeKey;
    }

    /**
     * Opens the private key store with the password.
     *
     * @return the key it keeps
     * @throws Exception when the key store is missing or the password is wrong
     */
    public static SecretKey deriveKey(char[] password) throws Exception {
        Path path = AppDirectories.getFile(PRIVATE_KEY_STORE);
        if (!Files.exists(path)) {
            throw new IOException("There is no private key store. Reset it to create a new one.");
        }
        try {
            return readKey(path, password);
        } catch (IOException e) {
            // KeyStore.load reports a wrong password as an IOException caused by
            // UnrecoverableKeyException. Other I/O failures pass through unchanged.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new UnrecoverableKeyException("The password is wrong.");
            }
            throw e;
        }
    }

    /**
     * Forgets the active key and deletes the private key store, so that the next
     * {@link #deriveResetKey(char[])} makes a new key.
     */
    public static void prepareReset() {
        // Cleared first so that deriveResetKey makes a new key; values encrypted with the old key
        // then no longer decrypt.
        activeKey = null;
        try {
            Files.deleteIfExists(AppDirectories.getFile(PRIVATE_KEY_STORE));
        } catch (IOException e) {
            Logger.error(e, "Could not delete the private key store");
        }
    }

    /**
     * Writes the private key store anew, protected by the password, and deletes the default key
     * store. It keeps the active key, or a new one when no key is active.
     *
     * @return the key it keeps
     */
    public static SecretKey deriveResetKey(char[] password) throws Exception {
        // Keeping the active key lets values already encrypted still decrypt after the password
        // changes.
        SecretKey key = activeKey != null ? activeKey : newKey();
        writeKey(AppDirectories.getFile(PRIVATE_KEY_STORE), password, key);
        // Deleted only after the private store is written, so a failed write leaves the default
        // store in place.
        Files.deleteIfExists(AppDirectories.getFile(DEFAULT_KEY_STORE));
        return key;
    }

    /**
     * Makes the default key store's key active. The store is written with the active key when
     * there is one, and made with a new key when there is neither.
     */
    public static void createDefaultKeyStore() {
        Path path = AppDirectories.getFile(DEFAULT_KEY_STORE);
        try {
            // An active key is always written out, replacing the file. An existing file is read
            // only when no key is active.
            if (activeKey != null || !Files.exists(path)) {
                SecretKey key = activeKey != null ? activeKey : newKey();
                writeKey(path, DEFAULT_KEY_STORE_PASSWORD, key);
                // Made active only after the write succeeds.
                activeKey = key;
            } else {
                activeKey = readKey(path, DEFAULT_KEY_STORE_PASSWORD);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not open the default key store " + path, e);
        }
    }

    private static SecretKey newKey() {
        // generateKey does not touch the master key, so this works while no key is active; 32
        // bytes give an AES-256 key.
        return new SecretKeySpec(getInstance().generateKey(), "AES");
    }

    private static SecretKey readKey(Path path, char[] password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, password);
        }
        // The entry is protected by the same password as the store.
        SecretKey key = (SecretKey) keyStore.getKey(KEY_ALIAS, password);
        if (key == null) {
            throw new GeneralSecurityException("The key store " + path + " holds no key");
        }
        return key;
    }

    private static void writeKey(Path path, char[] password, SecretKey key) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading null makes an empty store.
        keyStore.load(null, null);
        keyStore.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(password));
        // Written beside the target and then moved over it, so a failed store() leaves the old
        // file untouched.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            keyStore.store(out, password);
        }
        Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the active key's bytes
     */
    public byte[] masterKey() {
        if (masterKey == null) {
            throw new IllegalStateException("The key store is locked");
        }
        return masterKey.getEncoded();
    }

    public byte[] generateKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    public byte[] generateSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return salt;
    }

    public byte[] encrypt(EncryptRequest request) {
        try {
            byte[] salt = request.getSalt();
            byte[] key = request.getKey();
            byte[] content = request.getContent();
            // The IV is derived from the content, so equal content, key and salt always give equal
            // output, and the IV doubles as the check that decrypt makes. The output is the IV
            // followed by the ciphertext: 5 bytes of content give 21.
            byte[] iv = Arrays.copyOf(hmac(subKey(key, salt, "mac"), content), IV_LENGTH);
            // Separate subkeys for the MAC and the cipher, told apart by their label.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, subKey(key, salt, "enc"), iv).doFinal(content);
            return ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @throws AEADBadTagException when the content was not encrypted with this key and salt
     */
    public byte[] decrypt(DecryptRequest request) throws GeneralSecurityException {
        byte[] salt = request.getSalt();
        byte[] key = request.getKey();
        byte[] content = request.getContent();
        // Fewer than 16 bytes cannot hold the IV. Exactly 16 bytes decrypt to empty content, which
        // is still checked.
        if (content == null || content.length < IV_LENGTH) {
            throw new AEADBadTagException("The encrypted content is too short");
        }
        byte[] iv = Arrays.copyOf(content, IV_LENGTH);
        // CTR decryption succeeds with any key; a wrong key or salt only shows in the check below.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, subKey(key, salt, "enc"), iv).doFinal(content, IV_LENGTH, content.length - IV_LENGTH);
        byte[] check = Arrays.copyOf(hmac(subKey(key, salt, "mac"), decrypted), IV_LENGTH);
        // A constant-time comparison.
        if (!MessageDigest.isEqual(iv, check)) {
            throw new AEADBadTagException("The content was encrypted with another key");
        }
        return decrypted;
    }

    public byte[] encryptChars(char[] content, byte[] salt, byte[] key) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(content));
        // The encoder's array can be longer than its content, so only the bytes up to limit are
        // copied. Both copies are zeroed, the second even when encrypt throws. The caller's chars
        // are left as they are.
        byte[] bytes = Arrays.copyOf(encoded.array(), encoded.limit());
        Arrays.fill(encoded.array(), (byte) 0);
        try {
            return encrypt(new EncryptRequest().withContent(bytes).withSalt(salt).withKey(key));
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public char[] toChars(byte[] bytes) {
        CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        // Same as for encoding; the returned chars are the caller's to clear, and the input bytes
        // are not cleared.
        char[] chars = Arrays.copyOf(decoded.array(), decoded.limit());
        Arrays.fill(decoded.array(), '\0');
        return chars;
    }

    private static byte[] subKey(byte[] key, byte[] salt, String purpose) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // Label first, then salt; a null salt adds nothing.
        mac.update(purpose.getBytes(StandardCharsets.US_ASCII));
        if (salt != null) {
            mac.update(salt);
        }
        return mac.doFinal();
    }

    private static byte[] hmac(byte[] key, byte[] content) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(content);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        // No padding, so the ciphertext is exactly as long as the content.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
