/*
 * Pairs a field name with the way it is matched, and gives the pair value equality, a versioned
 * map form and XStream aliases. toMap stores the enum constant name, which fromMap reads back with
 * valueOf; fromMap returns null for any version other than 1.
 */
package t3.comparison;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

public class MatchField
{
	// Field names VERSION and matchType are looked up by name in registerConverters.
	
	public static final int VERSION = 1; // format version written by toMap
	
	public String fieldName = "";
	public MatchType matchType = MatchType.ABSOLUTE_PATH; // match type
	
	public MatchField (String fieldName, MatchType matchType)
	{
		this.fieldName = fieldName;
		this.matchType = matchType;
	}
	
	/**
	 * Copies both members, so the two objects can be changed independently.
	 */
	public MatchField (MatchField original)
	{
		fieldName = original.fieldName;
		matchType = original.matchType;
	}
	
	/**
	 * Hashes the display string of matchType; this stays consistent with equals because each
	 * constant has its own distinct string.
	 */
	@Override
	public int hashCode()
	{ return 31 * fieldName.hashCode() + matchType.toString().hashCode(); }
	
	/**
	 * fieldName must be non-null for both equals and hashCode to work.
	 */
	@Override
	public boolean equals (Object o)
	{
		if (o == null)
			return false;
		if (! (o instanceof MatchField))
			return false;
		MatchField that = (MatchField) o;
		return this.fieldName.equals (that.fieldName) && this.matchType.equals (that.matchType);
	}
	
	public Map toMap()
	{
		Map ans = new HashMap();
		ans.put ("VERSION", VERSION);
		ans.put ("fieldName", fieldName);
		ans.put ("matchType", matchType.name());
		return ans;
	}
	
	/**
	 * For example, {VERSION=1, fieldName=x, matchType=ANY_OCCURRENCE} gives x matched at any
	 * occurrence, while an unknown constant name makes valueOf throw IllegalArgumentException.
	 */
	public static MatchField fromMap (Map m)
	{
		if (((Integer) m.get ("VERSION")) == 1)
		{
			String fieldName = (String) m.get ("fieldName");
			MatchType matchType = MatchType.valueOf ((String) m.get ("matchType"));
			return new MatchField (fieldName, matchType);
		}
		else
			return null;
	}
	
	/**
	 * A renamed field throws NoSuchFieldException, which is logged and skips the alias after it.
	 */
	public static void registerConverters (XStream xstream)
	{
		// Short aliases for the serialized fields.
		try
		{
			xstream.aliasField ("dM", MatchField.class, MatchField.class.getDeclaredField ("VERSION").getName());
			xstream.aliasField ("ex", MatchField.class, MatchField.class.getDeclaredField ("matchType").getName());
		} catch (NoSuchFieldException e) { Logger.error (e, "Field not found"); }
	}
	
}
