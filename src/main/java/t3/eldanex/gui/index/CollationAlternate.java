/*
 * Lists the two collation "alternate" settings, each with a description shown to users and the
 * string stored in index options. getAlternate maps a stored string back to its constant, and
 * hasAlternate tests that lookup. The error message lists every description, and a fixed, ordered
 * map feeds a dropdown.
 */
package t3.eldanex.gui.index;

import java.util.LinkedHashMap;
import java.util.Map;

public enum CollationAlternate {
	
	NON_IGNORABLE("non-ignorable - Whitespace and punctuation are considered base characters.",
			"non-ignorable"),
	SHIFTED("shifted - Whitespace and punctuation are not considered base characters.",
			"shifted");
	
private final String description;
	
	private final String value;
	
	private CollationAlternate(String description, String value) {
		this.description = description;
		this.value = value;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * Matches on the stored value, not the description, so "shifted" gives SHIFTED but "Shifted"
	 * gives null. Null or unknown input also returns null.
	 */
	public static CollationAlternate getAlternate(String value) {
		for (CollationAlternate alternate : CollationAlternate.values()) {
			if (alternate.getValue().equals(value)) {
				return alternate;
			}
		}
		return null;
	}
	
	public static boolean hasAlternate(String alternate) {
		return getAlternate(alternate) != null;
	}
	
	public static String getAlternateErrorMessage() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("The value of \"").append("alternate")
				.append("\" must be 'String'.\n\nPlease choose a valid value from the following:\n");
		for (CollationAlternate collationStrength : CollationAlternate.values()) {
			sBuilder.append(collationStrength.getDescription()).append("\n");
		}
		return sBuilder.toString();
	}
	
	/**
	 * Keys are the shown text and values are the stored strings. LinkedHashMap keeps insertion
	 * order, so "(not set)" comes first in the dropdown.
	 */
	private static final Map alternateMapForDropdown = new LinkedHashMap();
	
	static {
		alternateMapForDropdown.put("(not set)", "");
		alternateMapForDropdown.put(NON_IGNORABLE.getDescription(), NON_IGNORABLE.getValue());
		alternateMapForDropdown.put(SHIFTED.getDescription(), SHIFTED.getValue());
	}
	
	public static Map getAlternateMapForDropdown() {
		return alternateMapForDropdown;
	}

}
