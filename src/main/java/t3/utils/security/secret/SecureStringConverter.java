package t3.utils.security.secret;

import com.google.common.base.Throwables;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import org.pmw.tinylog.Logger;

import t3.utils.crypto.DecryptRequest;
import t3.utils.encryption.CryptoEngine;

/**
 * Writes a {@link SecureString} to XML encrypted with the key store's key, as "salt:ciphertext" in
 * Base64, each secret with its own random salt. A reader without a key reads every secret as
 * empty, which is how stored passwords are cleared.
 */
public class SecureStringConverter implements Converter {
    /**
     * The supplier is asked on each write and read, so whichever key it returns at that moment is
     * used. With null, every secret reads as empty.
     */
    private final Supplier<SecretKey> key;

    /**
     * @param key the key to encrypt and decrypt with; null to read secrets as empty
     */
    public SecureStringConverter(Supplier<SecretKey> key) {
        this.key = key;
    }

    @Override
    public boolean canConvert(Class type) {
        return type == SecureString.class;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        SecureString secret = (SecureString) source;
        // An empty secret writes no value at all, and unmarshal reads that blank back as empty.
        if (!secret.isEmpty()) {
            writer.setValue(encrypt(secret, key.get()));
        }
    }

    /**
     * @return the secret encrypted with the key, as "salt:ciphertext" in Base64
     */
    public static String encrypt(SecureString secret, SecretKey key) {
        CryptoEngine engine = CryptoEngine.getInstance();
        // A fresh salt on every call, so the same secret gives different text each time it is
        // written.
        byte[] salt = engine.generateSalt();
        byte[] encrypted = engine.encryptChars(secret.reveal().toCharArray(), salt, key.getEncoded());
        // Both parts are Base64 and Base64 never contains ":", so the single colon splits them
        // without ambiguity.
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * Reads a secret that {@link #encrypt(SecureString, SecretKey)} wrote.
     *
     * @throws GeneralSecurityException when it was encrypted with another key
     */
    public static SecureString decrypt(String value, SecretKey key) throws GeneralSecurityException {
        // Surrounding whitespace from the XML text is dropped first. The salt is the first part
        // and the ciphertext the last, so a value without a colon uses the same text for both.
        // Malformed Base64 throws IllegalArgumentException.
        String[] parts = value.trim().split(":");
        DecryptRequest request = new DecryptRequest()
                .withSalt(Base64.getDecoder().decode(parts[0]))
                .withContent(Base64.getDecoder().decode(parts[parts.length - 1]))
                .withKey(key.getEncoded());
        CryptoEngine engine = CryptoEngine.getInstance();
        return new SecureString(engine.toChars(engine.decrypt(request)));
    }

    /**
     * @return the secret encrypted with the active key, or "" for an empty secret
     */
    public static String encryptOrEmpty(SecureString secret) {
        // "" stands for an empty secret, and decryptOrEmpty maps it back to empty.
        return secret.isEmpty() ? "" : encrypt(secret, CryptoEngine.currentKey());
    }

    /**
     * Reads a secret that {@link #encryptOrEmpty(SecureString)} wrote.
     *
     * @return the secret; empty when none is kept or it was encrypted with another key
     */
    public static SecureString decryptOrEmpty(String value) {
        // With the engine not initialised, there is no key to ask for, so every secret reads as
        // empty.
        if (value.isEmpty() || !CryptoEngine.isInitialized()) {
            return new SecureString();
        }
        try {
            return decrypt(value, CryptoEngine.currentKey());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Logger.warn("A saved secret can't be decrypted with the active key");
            return new SecureString();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String value = reader.getValue();
        // With no key, every secret reads as empty, which is how passwords are cleared. A blank
        // value is what marshal leaves for an empty secret.
        if (key == null || value == null || value.isBlank()) {
            return new SecureString();
        }
        try {
            return decrypt(value, key.get());
        } catch (Exception e) {
            // Wrapped in a ConversionException so XStream stops reading. isEncryptedWith then
            // finds the GeneralSecurityException among its causes.
            throw new ConversionException("A stored password can't be decrypted with the active key", e);
        }
    }

    /**
     * @return whether every secret in the file decrypts with the key; true for no file
     */
    public static boolean isEncryptedWith(XStream xStream, Path file, SecretKey key) {
        if (!Files.exists(file)) {
            return true;
        }
        // The registration stays on the caller's XStream after this method returns.
        xStream.registerConverter(new SecureStringConverter(() -> key));
        try (InputStream in = Files.newInputStream(file)) {
            // The result is discarded, because only whether every secret decrypts matters.
            xStream.fromXML(in);
            return true;
        } catch (IOException | ConversionException e) {
            // Only a secret that fails to decrypt tells of another key; other faults are reported
            // where the file is loaded.
            return Throwables.getCausalChain(e).stream().noneMatch(GeneralSecurityException.class::isInstance);
        }
    }

    /**
     * Writes the file again with every secret in it emptied.
     */
    public static void clearSecrets(XStream xStream, Path file) {
        if (!Files.exists(file)) {
            return;
        }
        // Every secret now reads as empty, so marshal never asks the null supplier for a key. The
        // registration stays on the caller's XStream.
        xStream.registerConverter(new SecureStringConverter(null));
        try {
            Object content;
            try (InputStream in = Files.newInputStream(file)) {
                // The whole file is read before it is reopened for writing, because
                // newOutputStream truncates it.
                content = xStream.fromXML(in);
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                xStream.toXML(content, out);
            }
        } catch (IOException | ConversionException e) {
            Logger.error(e, "Could not clear the passwords in {0}", file);
        }
    }
}
