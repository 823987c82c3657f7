package t3.utils.connman.store;

import com.thoughtworks.xstream.XStream;

import javax.crypto.SecretKey;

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
        return xStream;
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
