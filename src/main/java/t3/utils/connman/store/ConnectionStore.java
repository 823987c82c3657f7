/*
 * Saves and reads the connection list in one XML file in the program's folder, using an XStream
 * set up by the shared configuration with each entry aliased as "connection". save writes prepared
 * copies to a temporary file and then moves it over the real one, so the file is replaced only
 * after a complete write. load tells a never-saved list (null) apart from an unreadable file (an
 * empty list), and password checks and clearing go through SecureStringConverter on the same file.
 */
package t3.utils.connman.store;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import t3.utils.AppDirectories;
import t3.utils.XStreamConfig;
import t3.utils.XmlSerializer;
import t3.utils.security.secret.SecureStringConverter;

/**
 * Keeps the saved connections as XML in the program's folder.
 */
public final class ConnectionStore {
    private static final String FILE_NAME = "connections.xml";

    public ConnectionStore() {
    }

    /**
     * Each operation builds a fresh XStream.
     */
    private static XStream createXStream() {
        final XStream xStream = XmlSerializer.createXStream();
        XStreamConfig.configure(xStream);
        xStream.alias("connection", ConnectionConfig.class);
        return xStream;
    }

    /**
     * @return the saved connections, or null when none were ever saved
     */
    public List<ConnectionConfig> load() {
        final Path file = AppDirectories.getFile(FILE_NAME);
        if (!Files.exists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            // Copied into an ArrayList, so callers get a modifiable list whatever list type
            // XStream produced.
            return new ArrayList<>((List<ConnectionConfig>) createXStream().fromXML(in));
        } catch (IOException | RuntimeException e) {
            // Read and parse failures are logged and give an empty list rather than null, so the
            // list counts as present but empty.
            Logger.error(e, "Could not read the connections from {0}", file);
            return new ArrayList<>();
        }
    }

    /**
     * @return whether the saved passwords can be read with the key
     */
    public boolean isEncryptedWith(SecretKey key) {
        return SecureStringConverter.isEncryptedWith(createXStream(), AppDirectories.getFile(FILE_NAME), key);
    }

    public void clearPasswords() {
        SecureStringConverter.clearSecrets(createXStream(), AppDirectories.getFile(FILE_NAME));
    }

    /**
     * Writes copies of the connections without what the user chose not to keep.
     */
    public void save(List<ConnectionConfig> configs) {
        final Path file = AppDirectories.getFile(FILE_NAME);
        final List<ConnectionConfig> copies = new ArrayList<>();
        for (ConnectionConfig config : configs) {
            final ConnectionConfig copy = new ConnectionConfig(config);
            // prepareForSave runs only on the copies, so the caller's configs keep everything.
            copy.prepareForSave();
            copies.add(copy);
        }
        // The temporary file sits in the same folder so that the move can be atomic.
        final Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            createXStream().toXML(copies, out);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not save the connections to {0}", file);
            // A failed write returns before the move, leaving the earlier file unchanged.
            return;
        }
        try {
            // ATOMIC_MOVE either replaces the file whole or throws; a failed move is only logged.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Logger.error(e, "Could not save the connections to {0}", file);
        }
    }
}
