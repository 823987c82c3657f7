/*
 * Lists the three ways a field name can be matched, each with a display label. fromString turns a
 * label back into a constant and falls back to N_A for anything it does not recognize, null
 * included.
 */
package t3.comparison;

public enum MatchType
{
	ABSOLUTE_PATH,
	ANY_OCCURRENCE,
	N_A;
	
	@Override
	public String toString()
	{
		if (this == ABSOLUTE_PATH)
			return "Absolute Path";
		if (this == ANY_OCCURRENCE)
			return "Any Occurrence";
		if (this == N_A)
			return "n/a";
		return super.toString();
	}
	
	/**
	 * Compares against the display labels, not the constant names, so "ANY_OCCURRENCE" gives N_A.
	 */
	public static MatchType fromString (String s)
	{
		if (ABSOLUTE_PATH.toString().equals (s))
			return ABSOLUTE_PATH;
		if (ANY_OCCURRENCE.toString().equals (s))
			return ANY_OCCURRENCE;
		return N_A;
	}
}
