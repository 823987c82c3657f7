/*
 * Creates password text fields that mask their input, choosing the echo character by platform.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

import t3.utils.Platform;
import t3.utils.gui.TextField;

class PasswordFieldFactory extends WidgetFactory {

	public TextField createPasswordField(Composite parent) {
		// macOS and Windows get the character with code 9679; every other platform gets an
		// asterisk.
		final int echoChar = Platform.isMac() || Platform.isWindows() ? 9679 : '*';

		TextField ret = new TextField(parent, "", 128);
		ret.getTextControl().setEchoChar((char)echoChar);

		return ret;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createPasswordField(parent);
	}

}
