package t3.utils.ai.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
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
        Display display = Display.getDefault();
        display.timerExec(50, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && shell.getText().endsWith(title)) {
                        action.accept(shell);
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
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

    private static void click(Shell dialog, String label) {
        List<Control> buttons = new ArrayList<>();
        walk(dialog, c -> {
            if (c instanceof Button && ((Button) c).getText().equals(label)) {
                buttons.add(c);
            }
        });
        buttons.get(0).notifyListeners(SWT.Selection, new Event());
    }

    private static String labels(Shell dialog) {
        StringBuilder text = new StringBuilder();
        walk(dialog, c -> text.append(c instanceof Label ? ((Label) c).getText() + "\n" : ""));
        return text.toString();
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
                assertTrue(labels(second).contains("The password is wrong."), labels(second));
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
