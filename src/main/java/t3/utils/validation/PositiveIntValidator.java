/*
 * Accepts empty text or an int above zero; "0", "-3" and "abc" fail.
 */
package t3.utils.validation;

public class PositiveIntValidator extends TextInputValidator {
	@Override
	public boolean isAcceptable(String newText) {
		if (newText.isEmpty()) {
			return true;
		}

		try {
			return Integer.parseInt(newText) > 0;
		} catch (NumberFormatException ne) {
			return false;
		}
	}
}
