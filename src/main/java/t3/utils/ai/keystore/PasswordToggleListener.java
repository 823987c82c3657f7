/*
 * Switches a PasswordPrompt's password field between masked and plain text on each selection,
 * changing the prompt's passwordText, echoChar and toggleLabel fields directly.
 */
package t3.utils.ai.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;

class PasswordToggleListener extends SelectionAdapter {
	final PasswordPrompt owner;

	PasswordToggleListener(PasswordPrompt owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent selectionEvent) {
		// An echo char of 0 means the text is visible, so the prompt's mask character is restored.
		if (owner.passwordText.getEchoChar() == 0) {
			owner.passwordText.setEchoChar(owner.echoChar);
			owner.toggleLabel.setImage(IconRegistry.getImage(IconType.ShowPassword));
		} else {
			owner.passwordText.setEchoChar(((char) 0));
			owner.toggleLabel.setImage(IconRegistry.getImage(IconType.HidePassword));
		}
	}
}
