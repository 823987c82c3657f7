/*
 * Creates a bordered text field whose typed characters are masked by a platform-chosen echo
 * character.
 */
package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import t3.utils.Platform;

class PasswordTextFactory extends WidgetFactory {

	public Text createText(Composite parent) {
		// mac and windows use a bullet as echo character, other platforms '*'
		int echo = Platform.isMac() || Platform.isWindows() ? 9679 : '*';
		Text t = new Text(parent, SWT.BORDER);
		// The int is narrowed to char for setEchoChar; both choices fit in a char.
		t.setEchoChar((char)echo);	
		
		return t;
	}

	@Override
	public Widget createWidget(Composite parent) {
		return createText(parent);
	}

	
}
