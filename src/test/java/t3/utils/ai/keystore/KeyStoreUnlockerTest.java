package t3.utils.ai.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.labels;
import static t3.eldanex.gui.ShellDriver.whenOpen;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.ConnectionConfig;
import t3.eldanex.gui.GuiController;
import t3.utils.FeatureGuard;
import t3.utils.connman.store.ConnectionStore;
import t3.utils.encryption.CryptoEngine;
import t3.utils.encryption.KeyStoreKind;
import t3.utils.settings.Settings;

// The start's test runs last: the program's end disposes the display.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyStoreUnlockerTest {

    /**
     * Acts on the dialog whose title ends with the text once it shows.
     */
    private static void onDialog(String title, Consumer<Shell> action) {
        whenOpen(shell -> shell.getText().endsWith(title), action);
    }

    private static void walk(Control control, Consumer<Control> visitor) {
        visitor.accept(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                walk(child, visitor);
            }
        }
    }

    private static void type(Shell dialog, String text) {
        walk(dialog, c -> {
            if (c instanceof Text) {
                ((Text) c).setText(text);
            }
        });
    }

    private static SecretKey privateKeyStore(String password) throws Exception {
        CryptoEngine.prepareReset();
        SecretKey key = CryptoEngine.deriveResetKey(password.toCharArray());
        CryptoEngine.setActiveKey(null);
        Settings.getInstance().setKeyStore(KeyStoreKind.PrivateKeyStore);
        return key;
    }

    private static void saveConnectionWithPassword(SecretKey key) {
        CryptoEngine.setActiveKey(key);
        ConnectionConfig config = new ConnectionConfig();
        config.setName("saved");
        config.setPassword("pw", true);
        new ConnectionStore().save(List.of(config));
        CryptoEngine.setActiveKey(null);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void startAsksAgainAfterAWrongPasswordThenOpensTheMainWindow(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        SecretKey key = privateKeyStore("secret");
        onDialog("Unlock Key Store", first -> {
            onDialog("Unlock Key Store", second -> {
                String text = String.join("\n", labels(second));
                assertTrue(text.contains("The password is wrong."), text);
                type(second, "secret");
                click(second, "Unlock");
                onDialog(FeatureGuard.getName(), main -> main.close());
            });
            type(first, "wrong");
            click(first, "Unlock");
        });
        GuiController.main(new String[0]);
        assertEquals(key, CryptoEngine.currentKey());
    }

    @Test
    void resetMakesANewKeyStoreAndClearsTheSavedPasswords(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        SecretKey forgotten = privateKeyStore("forgotten");
        saveConnectionWithPassword(forgotten);
        AtomicInteger resets = new AtomicInteger();
        KeyStoreUnlocker.registerUnlockListener(resets::incrementAndGet);

        onDialog("Unlock Key Store", prompt -> {
            onDialog("Key Store Password", reset -> {
                type(reset, "new password");
                click(reset, "OK");
            });
            click(prompt, "Reset Key Store...");
        });
        KeyStoreUnlocker.ensureKeyStoreUnlocked(null);

        SecretKey key = CryptoEngine.currentKey();
        assertNotEquals(forgotten, key);
        assertEquals(key, CryptoEngine.deriveKey("new password".toCharArray()));
        assertEquals(1, resets.get());
        assertTrue(new ConnectionStore().isEncryptedWith(key));
        new ConnectionStore().load().forEach(config -> assertEquals("", config.getPassword()));
    }

    @Test
    void defaultKeyStoreOpensSilentlyAndPasswordsOfAnotherKeyAreCleared(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        Settings.getInstance().setKeyStore(KeyStoreKind.DefaultKeyStore);
        CryptoEngine.setActiveKey(null);
        KeyStoreUnlocker.ensureKeyStoreUnlocked(null);
        SecretKey key = CryptoEngine.currentKey();

        saveConnectionWithPassword(new SecretKeySpec(new byte[32], "AES"));
        assertFalse(new ConnectionStore().isEncryptedWith(key));
        onDialog("Password Encryption", question -> click(question, "Clear Passwords"));
        KeyStoreUnlocker.ensureKeyStoreUnlocked(null);

        assertEquals(key, CryptoEngine.currentKey());
        assertTrue(new ConnectionStore().isEncryptedWith(key));
        assertEquals("", new ConnectionStore().load().get(0).getPassword());
    }
}
