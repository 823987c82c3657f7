package t3.comparison;

import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

public class MatchField
{
	// Field names km and kS are looked up by name in registerConverters.
	
	public static final int km = 1; // format version written by toMap
	
	public String fieldName = "";
	public MatchType kS = MatchType.ABSOLUTE_PATH; // match type
	
	public MatchField (String fieldName, MatchType matchType)
	{
		this.fieldName = fieldName;
		this.kS = matchType;
	}
	
	public MatchField (MatchField original)
	{
		fieldName = original.fieldName;
		kS = original.kS;
	}
	
	/**
	 * Uses fieldName.hashCode(), so a null name throws here and in equals.
	 */
	@Override
	public int hashCode()
	{ return 31 * fieldName.hashCode() + kS.toString().hashCode(); }
	
	@Override
	public boolean equals (Object o)
	{
		if (o == null)
			return false;
		if (! (o instanceof MatchField))
			return false;
		MatchField that = (MatchField) o;
		return this.fieldName.equals (that.fieldName) && this.kS.equals (that.kS);
	}
	
	public Map toMap()
	{
		Map ans = new HashMap();
		ans.put ("VERSION", km);
		ans.put ("fieldName", fieldName);
		ans.put ("matchType", kS.name());
		return ans;
	}
	
	/**
	 * Any version other than 1 returns null, and MatchFieldList.fromMaps then fails on that null
	 * when it copies the item. A null VERSION throws on unboxing.
	 */
	public static MatchField fromMap (Map m)
	{
		if (((Integer) m.get ("VERSION")) == 1)
		{
			String fieldName = (String) m.get ("fieldName");
			// valueOf needs the enum constant name, which toMap writes with name(), not the
			// display text from toString.
			MatchType matchType = MatchType.valueOf ((String) m.get ("matchType"));
			return new MatchField (fieldName, matchType);
		}
		else
			return null;
	}
	
	public static void registerConverters (XStream xstream)
	{
		// Short aliases for the serialized fields.
		try
		{
			xstream.aliasField ("dM", MatchField.class, MatchField.class.getDeclaredField ("km").getName());
			xstream.aliasField ("ex", MatchField.class, MatchField.class.getDeclaredField ("kS").getName());
		} catch (NoSuchFieldException e) { Logger.error (e, "Field not found"); }
	}
	
}
