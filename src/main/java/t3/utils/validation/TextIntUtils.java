package t3.utils.validation;

import org.eclipse.swt.widgets.Text;

public class TextIntUtils {

	/**
	 * Convert input Text to an Integer. If not a valid integer, returns the
	 * default value.
	 */
	public static int parseIntOrDefault(final Text text, final int defaultValue) {
		// The full int range means only unparseable text falls back to the default, and the field
		// is still rewritten.
		return parseIntClamped(text, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Convert input Text to an Integer. If not a valid integer, returns the
	 * default value.
	 * 
	 * @param defaultValue If the input isn't an integer, use this instead.
	 * @param maxValue     If the parsed value is greater than this, use this
	 *                     instead.
	 */
	public static int parseIntWithMax(final Text text, int defaultValue, int maxValue) {
		// No lower bound is applied here, only the upper one.
		return parseIntClamped(text, defaultValue, Integer.MIN_VALUE, maxValue);
	}

	/**
	 * Convert input Text to an Integer. If not a valid integer, returns the
	 * default value.
	 * 
	 * Restricts number to a min/max range.
	 * 
	 * Will automatically update the input field in the UI, so it's always valid.
	 * 
	 * @param maxValue     If the parsed value is greater than this, use this
	 *                     instead.
	 * @param defaultValue If the input isn't an integer, use this instead.
	 */
	public static int parseIntClamped(final Text text, final int defaultValue, final int minValue, final int maxValue) {
		int result;
		final String str = text.getText();
		try {
			int tempResult = Integer.parseInt(str);
			// The max check comes first, so if minValue is above maxValue the value ends up at
			// maxValue.
			if (tempResult > maxValue) {
				result = maxValue;
			} else if (tempResult < minValue) {
				result = minValue;
			} else {
				result = tempResult;
			}
		} catch (final NumberFormatException ne) {
			result = defaultValue;
		}

		/*
		 * Keep the input box always in sync with what was produced.
		 */
		text.setText(String.valueOf(result));

		return result;
	}

}
