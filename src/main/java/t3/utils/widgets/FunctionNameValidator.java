/*
 * Checks dialog input as an identifier: returns an error message for empty or ill-formed text,
 * null when valid; "_x1" passes, "1x" fails.
 */
package t3.utils.widgets;

import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IInputValidator;

public class FunctionNameValidator implements IInputValidator {
	static Pattern pattern = Pattern.compile("^[_a-zA-Z][_a-zA-Z0-9]*$");
	@Override
	public String isValid(String newText) {

		if (newText.isEmpty()) {
			return "Function name cannot be empty...";
		} else if (!pattern.matcher(newText).matches()) {
			return "The function name \"" + newText + "\" is invalid...";
		}
		return null;
	}
}
