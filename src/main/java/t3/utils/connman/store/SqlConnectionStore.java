/*
 * Reads and writes the SQL connection list in its own XML file, with an XStream that aliases each
 * entry as "sqlConnection". load returns null when the file was never written and an empty list
 * when reading fails. save serializes the configs as given to a temporary file and moves it over
 * the old one, logging any failure instead of throwing.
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

import t3.sqlnosql.connection.SqlConnectionConfig;

import t3.utils.AppDirectories;
import t3.utils.XStreamConfig;
import t3.utils.XmlSerializer;
import t3.utils.security.secret.SecureStringConverter;

/**
 * Keeps the saved SQL connections as XML in the program's folder, their passwords encrypted with
 * the key store's key.
 */
public final class SqlConnectionStore {
    private static final String FILE_NAME = "sql-connections.xml";

    private static XStream createXStream() {
        final XStream xStream = XmlSerializer.createXStream();
        XStreamConfig.configure(xStream);
        xStream.alias("sqlConnection", SqlConnectionConfig.class);
        return xStream;
    }

    /**
     * @return the saved SQL connections, or null when none were ever saved
     */
    public List<SqlConnectionConfig> load() {
        final Path file = AppDirectories.getFile(FILE_NAME);
        if (!Files.exists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            // The result is copied into an ArrayList, so the caller can change the returned list.
            return new ArrayList<>((List<SqlConnectionConfig>) createXStream().fromXML(in));
        } catch (IOException | RuntimeException e) {
            // A damaged file gives an empty list, not null, so it is not mistaken for a first run.
            Logger.error(e, "Could not read the SQL connections from {0}", file);
            return new ArrayList<>();
        }
    }

    public void save(List<SqlConnectionConfig> configs) {
        final Path file = AppDirectories.getFile(FILE_NAME);
        // Written next to the target so that the move below can be atomic.
        final Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                // The configs are written unchanged, with no copies or preparation, and the root
                // of the file is always an ArrayList.
                createXStream().toXML(new ArrayList<>(configs), out);
            }
            // The move runs only after the stream has closed without error; any failure leaves the
            // earlier file in place.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not save the SQL connections to {0}", file);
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
}
