/*
 * Checks KeyStoreUnlocker's handling of the private and default key stores through their dialogs,
 * with a fresh temp home for each test. onDialog registers a handler for a title suffix, and each
 * handler is set up before the call that opens its dialog. A handler that must catch a later
 * dialog is registered inside the earlier one's handler. privateKeyStore and
 * saveConnectionWithPassword set up a key and encrypted connection data, and each leaves no active
 * key afterwards. That forces the unlocker to act. The reset test is ordered last because it runs
 * GuiController.main, whose end disposes the display the other tests need.
 */
package t3.utils.ai.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.click;
import static t3.eldanex.gui.ShellDriver.labels;
import static t3.eldanex.gui.ShellDriver.whenOpen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
import secure.store.Crypter;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.profile.CredentialProfile;
import t3.eldanex.gui.profiles.service.manager.ProfileManager;
import t3.eldanex.gui.profiles.service.manager.ProfileManagerHolder;
import t3.utils.FeatureGuard;
import t3.utils.connman.store.ConnectionStore;
import t3.utils.encryption.CryptoEngine;
import t3.utils.encryption.KeyStoreKind;
import t3.utils.security.secret.SecureString;
import t3.utils.settings.Settings;

// The start's test runs last: the program's end disposes the display.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyStoreUnlockerTest {

    /**
     * Acts on the dialog whose title ends with the text once it shows.
     */
    private static void onDialog(String title, Consumer<Shell> action) {
        // Matching on the end of the title lets a dialog be found whatever prefix its title
        // carries.
        whenOpen(shell -> shell.getText().endsWith(title), action);
    }

    /**
     * Visits depth first, each control before its children.
     */
    private static void walk(Control control, Consumer<Control> visitor) {
        visitor.accept(control);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                walk(child, visitor);
            }
        }
    }

    /**
     * Puts the text into every text field found in the dialog.
     */
    private static void type(Shell dialog, String text) {
        walk(dialog, c -> {
            if (c instanceof Text) {
                ((Text) c).setText(text);
            }
        });
    }

    private static SecretKey privateKeyStore(String password) throws Exception {
        // prepareReset has to come before deriveResetKey.
        CryptoEngine.prepareReset();
        SecretKey key = CryptoEngine.deriveResetKey(password.toCharArray());
        // No key is active afterwards, so the next unlock has to ask for the password.
        CryptoEngine.setActiveKey(null);
        Settings.getInstance().setKeyStore(KeyStoreKind.PrivateKeyStore);
        return key;
    }

    private static void saveConnectionWithPassword(SecretKey key) {
        // The key is active only for the save, so the connection's password is encrypted with it;
        // clearing it again leaves the store locked.
        CryptoEngine.setActiveKey(key);
        ConnectionConfig config = new ConnectionConfig();
        config.setName("saved");
        config.setPassword("pw", true);
        new ConnectionStore().save(List.of(config));
        CryptoEngine.setActiveKey(null);
    }

    @Test
    void asksAgainAfterAWrongPassword(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        SecretKey key = privateKeyStore("secret");
        // The second handler is registered inside the first, so it catches the prompt that opens
        // after the wrong password.
        onDialog("Unlock Key Store", first -> {
            onDialog("Unlock Key Store", second -> {
                String text = String.join("\n", labels(second));
                // The text of every label is joined, so the failure message shows what the second
                // prompt said.
                assertTrue(text.contains("The password is wrong."), text);
                type(second, "secret");
                click(second, "Unlock");
            });
            type(first, "wrong");
            click(first, "Unlock");
        });
        // Returns only after the second prompt has been answered with the right password.
        KeyStoreUnlocker.ensureKeyStoreUnlocked(null);
        // The active key is the one derived from "secret" when the store was set up.
        assertEquals(key, CryptoEngine.currentKey());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void resetMakesANewKeyStoreAndClearsTheSavedPasswordsAndTheHistory(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        SecretKey forgotten = privateKeyStore("forgotten");
        // A saved connection whose password is encrypted with the key that is about to be
        // forgotten.
        saveConnectionWithPassword(forgotten);
        CryptoEngine.setActiveKey(forgotten);
        Crypter.reset();
        new Crypter();
        ProfileManager profiles = ProfileManagerHolder.getProfileManager().orElseThrow();
        CredentialProfile profile = new CredentialProfile("jump");
        profile.setSshPassword(new SecureString("sshpw"));
        profiles.putProfile(profile);
        // The SSH password is not written to the profiles file in plain text.
        assertFalse(Files.readString(home.resolve(".3T/ssh-credential-profiles.json")).contains("sshpw"));
        // No active key, so starting the program brings up the unlock prompt.
        CryptoEngine.setActiveKey(null);

        onDialog("Unlock Key Store", prompt -> {
            onDialog("Key Store Password", reset -> {
                type(reset, "new password");
                click(reset, "OK");
                // Registered only after the new password is confirmed; it closes the window whose
                // title is the product name, which ends main.
                onDialog(FeatureGuard.getName(), main -> main.close());
            });
            // Clicked after the reset handler is registered, so the password dialog it opens is
            // caught.
            click(prompt, "Reset Key Store...");
        });
        // Blocks until the main window handled above is closed.
        GuiController.main(new String[0]);

        SecretKey key = CryptoEngine.currentKey();
        assertNotEquals(forgotten, key);
        // The new key is the one derived from the new password.
        assertEquals(key, CryptoEngine.deriveKey("new password".toCharArray()));
        assertTrue(new ConnectionStore().isEncryptedWith(key));
        // Every password saved under the forgotten key is now empty.
        new ConnectionStore().load().forEach(config -> assertEquals("", config.getPassword()));
        byte[] saved = "history".getBytes(StandardCharsets.UTF_8);
        // A round trip through two new Crypter instances gives back the original bytes, so both
        // work with the new key.
        assertArrayEquals(saved, new Crypter().decrypt(new Crypter().encrypt(saved)));
        // The SSH password kept under the old key is cleared as well.
        assertTrue(((CredentialProfile) profiles.findProfileByName("jump")).getSshPassword().isEmpty());
    }

    @Test
    void defaultKeyStoreOpensSilentlyAndPasswordsOfAnotherKeyAreCleared(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        Settings.getInstance().setKeyStore(KeyStoreKind.DefaultKeyStore);
        CryptoEngine.setActiveKey(null);
        // No handler is registered, so the default store has to open without any dialog.
        KeyStoreUnlocker.ensureKeyStoreUnlocked(null);
        SecretKey key = CryptoEngine.currentKey();

        // Saves a password under a key built here rather than the default store's key.
        saveConnectionWithPassword(new SecretKeySpec(new byte[32], "AES"));
        // The store is not encrypted with the current key, which sets up the mismatch the next
        // unlock has to deal with.
        assertFalse(new ConnectionStore().isEncryptedWith(key));
        // The question about the mismatch is answered by clearing the unreadable passwords.
        onDialog("Password Encryption", question -> click(question, "Clear Passwords"));
        KeyStoreUnlocker.ensureKeyStoreUnlocked(null);

        assertEquals(key, CryptoEngine.currentKey());
        assertTrue(new ConnectionStore().isEncryptedWith(key));
        // The password that could not be read is now empty, and the store is re-encrypted with the
        // current key.
        assertEquals("", new ConnectionStore().load().get(0).getPassword());

        // File > Key Store Password...: the key no longer opens without the password.
        onDialog("Key Store Password", dialog -> {
            type(dialog, "pw");
            click(dialog, "OK");
        });
        // Adds a password to the default store through the same dialog that File > Key Store
        // Password... opens.
        KeyStoreUnlocker.setKeyStorePassword(null);
        // The key stays the same but can now be derived from "pw".
        assertEquals(key, CryptoEngine.deriveKey("pw".toCharArray()));
        CryptoEngine.setActiveKey(null);
        CryptoEngine.createDefaultKeyStore();
        // A newly created default store gets a different key, so the old one is reachable only
        // through the password.
        assertNotEquals(key, CryptoEngine.currentKey());
    }
}
