/*
 * Vetoes SWT edits: verifyText rebuilds the text as it would read after the edit and lets the
 * subclass's isAcceptable decide.
 */
package t3.utils.validation;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public abstract class TextInputValidator implements VerifyListener {

	@Override
	public void verifyText(final VerifyEvent event) {
		String text;
		if (event.getSource() instanceof StyledText) {
			text = ((StyledText) event.getSource()).getText();
		} else if (event.getSource() instanceof Text) {
			text = ((Text) event.getSource()).getText();
		} else if (event.getSource() instanceof Combo) {
			text = ((Combo) event.getSource()).getText();
		} else {
			// Edits from any other widget type are always refused.
			event.doit = false;
			return;
		}

		// For example, "12" with start 1, end 1 and text "5" becomes "152".
		final String newText = text.substring(0, event.start) + event.text + text.substring(event.end);

		// is it valid?
		event.doit = isAcceptable(newText);
	}

	public abstract boolean isAcceptable(String text);

}
