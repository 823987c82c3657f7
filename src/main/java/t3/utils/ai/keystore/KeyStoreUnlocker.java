/*
 * Makes sure an encryption key is active before stored connection passwords are used, and handles
 * changes to the key store password. ensureKeyStoreUnlocked gets a key in one of three ways: a
 * password prompt that repeats until it succeeds, a reset through ResetKeyStoreDialog, or the
 * default key store. It then checks both connection stores against the current key. resetKeyStore
 * and setKeyStorePassword both record the chosen key store kind in Settings. Listeners in the
 * static list are fired only after a successful reset started from the password prompt.
 */
package t3.utils.ai.keystore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

import t3.utils.ErrorText;
import t3.utils.FeatureGuard;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.profiles.service.manager.ProfileManager;
import t3.eldanex.gui.profiles.service.manager.ProfileManagerHolder;
import t3.utils.connman.store.ConnectionStore;
import t3.utils.connman.store.SqlConnectionStore;
import t3.utils.encryption.CryptoEngine;
import t3.utils.encryption.KeyStoreKind;
import t3.utils.encryption.ResetKeyStoreDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.Settings;

public class KeyStoreUnlocker {
	/**
	 * Static raw list shared by the whole process; each entry is cast to ResetListener when the
	 * listeners are fired.
	 */
	private static final List onUnlockListeners = new ArrayList();

	/**
	 * Listeners stay registered for the life of the process and are fired in the order they were
	 * added.
	 */
	public static void registerUnlockListener(ResetListener resetListener) {
		onUnlockListeners.add(resetListener);
	}

	/**
	 * If CryptoEngine is already initialized, no key is set up, but the two store checks at the
	 * end still run. Calls System.exit(0) if the user closes the prompt or declines to clear
	 * passwords that can't be decrypted.
	 */
	public static void ensureKeyStoreUnlocked(Shell shell) {
		// Both stores are created up front so that the reset branch and the final checks act on
		// the same instances.
		ConnectionStore mongoStore = new ConnectionStore();
		SqlConnectionStore sqlStore = new SqlConnectionStore();

		if (!CryptoEngine.isInitialized()) {
			// Labeled block: a derived password key reaches break unlock and skips
			// createDefaultKeyStore, while the default key store setting falls through to it
			// directly.
			unlock:
			{
				if (Settings.getInstance().getKeyStore() != KeyStoreKind.DefaultKeyStore) {
					String errorMsg = null;
					// errorMsg starts as null and carries the last failure's message into the next
					// prompt; the loop ends only on a derived key, a successful reset or exit.
					while (true) {
						PasswordPrompt passwordPrompt = new PasswordPrompt(shell);
						int result = passwordPrompt.prompt(errorMsg);
						if (result == 17) {
							// The user asked to reset the key store
							if (resetKeyStore(shell)) {
								for (Object listener : onUnlockListeners) {
									((ResetListener) listener).onEvent();
								}
								// The old key is gone after a reset, so every saved password is
								// cleared: both stores, the connection manager and any profile
								// manager. The return also skips the encryption checks below.
								mongoStore.clearPasswords();
								sqlStore.clearPasswords();
								ConnectionManager.getInstance().clearPasswords();
								ProfileManagerHolder.getProfileManager().ifPresent(ProfileManager::clearPasswords);
								return;
							}
						} else if (result == 0) {
							char[] str = passwordPrompt.getPassword();
							try {
								CryptoEngine.setActiveKey(CryptoEngine.deriveKey(str));
								break unlock;
							} catch (Exception e) {
								// A key derivation failure is reported by its exception message in
								// the next prompt.
								errorMsg = e.getMessage();
							} finally {
								// Runs whether derivation succeeds or throws, so the password
								// array never keeps its plain characters.
								Arrays.fill(str, '*');
							}
						} else {
							// Any other prompt result ends the process.
							System.exit(0);
						}
					}
				}

				// The default key store is used without a password prompt
				CryptoEngine.createDefaultKeyStore();
			}
		}

		// Runs even when the key was already active, so a file written with another key is caught.
		// Declining exits; accepting clears only this store's passwords.
		if (!mongoStore.isEncryptedWith(CryptoEngine.currentKey())) {
			if (!MessageDialogs.confirm(shell, FeatureGuard.getName() + " Password Encryption", "The passwords stored in your " +
							"MongoDB connections file weren't encrypted with your active encryption method. " + FeatureGuard.getName
							() + " therefore" + " cannot decrypt them.\n\nWould you like to clear all MongoDB connection passwords to " +
							"proceed?",
					"Clear Passwords")) {
				System.exit(0);
			}

			mongoStore.clearPasswords();
		}

		// Same check for the SQL store; both dialogs can appear during one start.
		if (!sqlStore.isEncryptedWith(CryptoEngine.currentKey())) {
			if (!MessageDialogs.confirm(shell, FeatureGuard.getName() + " Password Encryption", "The passwords stored in your SQL " +
							"connections file weren't encrypted with your active encryption method. " + FeatureGuard.getName() + " " +
							"therefore cannot decrypt them.\n\nWould you like to clear all SQL connection passwords to proceed?",
					"Clear Passwords")) {
				System.exit(0);
			}

			sqlStore.clearPasswords();
		}
	}

	/**
	 * Protects the key store with a password of the user's choice, asked for at every later start.
	 * The key stays the same, so the saved passwords stay readable.
	 */
	public static void setKeyStorePassword(Shell shell) {
		ResetKeyStoreDialog dialog = new ResetKeyStoreDialog(shell);
		// A nonzero result from open means the dialog wasn't confirmed, and nothing is changed.
		if (dialog.open() != 0) {
			return;
		}
		char[] password = dialog.getPassword();
		try {
			// The derived key is not set as active here; the setting switches to PrivateKeyStore
			// only if derivation doesn't throw.
			CryptoEngine.deriveResetKey(password);
			Settings.getInstance().setKeyStore(KeyStoreKind.PrivateKeyStore);
			Settings.getInstance().save();
		} catch (Exception e) {
			MessageDialogs.showError(shell, FeatureGuard.getName() + " - Key Store", "Couldn't set the key store password.", e);
		} finally {
			Arrays.fill(password, '*');
		}
	}

	/**
	 * Returns true once a new key is active, either derived from the dialog's password or, after a
	 * failure and the user's consent, the default key store. Returns false if the dialog is
	 * cancelled or the fallback is declined.
	 */
	private static boolean resetKeyStore(Shell shell) {
		ResetKeyStoreDialog dialog = new ResetKeyStoreDialog(shell);
		int result = dialog.open();
		if (result != 0) {
			return false;
		}

		// prepareReset is called before the new key is derived from the password.
		CryptoEngine.prepareReset();
		try {
			char[] password = dialog.getPassword();
			CryptoEngine.setActiveKey(CryptoEngine.deriveResetKey(password));

			Arrays.fill(password, '*');
			return true;
		} catch (Exception e) {
			boolean useDefault = MessageDialogs.confirm(shell,
					FeatureGuard.getName() + " - Reset Key Store",
					"Couldn't reset private key store (see error message below).\n\nWould you like to switch to " +
							FeatureGuard.getName() + "'s default key store (you can change this at any " +
							"time in the preferences)?\n\n" +
							ErrorText.describe(e),
					"Use Default Key Store");
			// Accepting also saves DefaultKeyStore, so later starts create the default store
			// instead of showing the prompt.
			if (useDefault) {
				CryptoEngine.createDefaultKeyStore();
				Settings.getInstance().setKeyStore(KeyStoreKind.DefaultKeyStore);
				Settings.getInstance().save();
				return true;
			} else {
				return false;
			}
		}
	}
}
