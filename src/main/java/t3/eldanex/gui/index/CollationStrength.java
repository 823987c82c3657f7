/*
 * Lists collation strength levels 1 to 5, each with a description and the integer stored in index
 * options. getStrength and hasStrength look up a level by that integer. getStrengthErrorMessage
 * builds a prompt listing every description, and a static ordered map supplies the dropdown
 * choices.
 */
package t3.eldanex.gui.index;

import java.util.LinkedHashMap;
import java.util.Map;

public enum CollationStrength {

	LEVEL_1("1 - Comparisons of the base characters only.", 1),
	LEVEL_2("2 - Comparisons up to secondary differences such as diacritics.", 2),
	LEVEL_3("3 - Comparisons up to tertiary differences, such as case and letter variants.",
			3),
	LEVEL_4("4 - Limited for specific use case to consider punctuation.", 4),
	LEVEL_5("5 - Identical Level. Limited for specific use case of tie breaker.", 5);

	private final String description;
	private final int value;

	private CollationStrength(String description, int value) {
		this.description = description;
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Searches the five constants in order; any int outside 1 to 5, such as 0 or 6, yields null,
	 * which hasStrength turns into false.
	 */
	public static CollationStrength getStrength(int value) {
		for (CollationStrength strength : CollationStrength.values()) {
			if (strength.getValue() == value) {
				return strength;
			}
		}
		return null;
	}

	public static boolean hasStrength(int stengthValue) {
		return getStrength(stengthValue) != null;
	}

	/**
	 * Each description already starts with its level number, so a line such as "1 - Comparisons of
	 * the base characters only." shows both the value to type and its meaning.
	 */
	public static String getStrengthErrorMessage() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("The value of \"").append("strength")
				.append("\" must be 'Integer'.\n\nPlease choose a valid value from the following:\n");
		for (CollationStrength collationStrength : CollationStrength.values()) {
			sBuilder.append(collationStrength.getDescription()).append("\n");
		}
		return sBuilder.toString();
	}

	/**
	 * Maps shown text to the value to store. The "(not set)" entry maps to a String while the five
	 * levels map to boxed Integers, so readers of the map must handle both types. Insertion order
	 * fixes the dropdown order.
	 */
	private static final Map strengthForDropdownOptions = new LinkedHashMap();

	static {
		strengthForDropdownOptions.put("(not set)", "");
		strengthForDropdownOptions.put(LEVEL_1.getDescription(), LEVEL_1.getValue());
		strengthForDropdownOptions.put(LEVEL_2.getDescription(), LEVEL_2.getValue());
		strengthForDropdownOptions.put(LEVEL_3.getDescription(), LEVEL_3.getValue());
		strengthForDropdownOptions.put(LEVEL_4.getDescription(), LEVEL_4.getValue());
		strengthForDropdownOptions.put(LEVEL_5.getDescription(), LEVEL_5.getValue());
	}

	public static Map getStrengthMapForDropDownOptions() {
		return strengthForDropdownOptions;
	}

}
