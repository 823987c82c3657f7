/*
 * Wraps one document's field map together with two sets of groups, and renders the fields as two
 * parallel comma-separated strings of formatted, escaped keys and values. countAmbiguous adds up
 * group sizes across many such objects. Both sets start empty and are handed out directly, so
 * callers fill them.
 */
package t3.comparison;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

import t3.utils.json.JsonWriter;
import t3.utils.TextUtils;

public class DocumentComparison
{
	private Map fields;
	
	private Set keyGroups;
	
	private Set valueGroups;
	
	private JsonWriter formatter = new JsonWriter();
	
	public DocumentComparison (Map f)
	{
		fields = f;
		keyGroups = new HashSet();
		valueGroups = new HashSet();
	}
	
	public Object get (String k)
	{ return fields.get (k); }
	
	public Set getKeyGroups()
	{ return keyGroups; }
	
	public Set getValueGroups()
	{ return valueGroups; }
	
	/**
	 * Keys and values are appended in the map's own iteration order, so the n-th key in the first
	 * string belongs to the n-th value in the second. Each item is formatted by JsonWriter and
	 * then escaped.
	 */
	public Pair describeEntries()
	{
		StringBuilder sbKeys = new StringBuilder();
		StringBuilder sbValues = new StringBuilder();
		boolean isFirst = true;
		for (String key : (Set<String>) fields.keySet())
		{
			if (isFirst)
				isFirst = false;
			else
			{
				sbKeys.append (", ");
				sbValues.append (", ");
			}
			sbKeys.append (TextUtils.ESCAPER.escape (formatter.format (key)));
			sbValues.append (TextUtils.ESCAPER.escape (formatter.format (fields.get (key))));
		}
		return new Pair (sbKeys.toString(), sbValues.toString());
	}
	
	/**
	 * Every element must be a DocumentComparison. A document adds its key group count to the first
	 * total only when it has more than one value group, and adds its value group count to the
	 * second total only when it has more than one key group.
	 */
	public static Pair countAmbiguous (Collection docs)
	{
		int keyAmbiguous = 0;
		int valueAmbiguous = 0;
		for (Object doc : docs)
		{
			DocumentComparison docComparison = (DocumentComparison) doc;
			if (docComparison.getValueGroups().size() > 1)
				keyAmbiguous += docComparison.getKeyGroups().size();
			if (docComparison.getKeyGroups().size() > 1)
				valueAmbiguous += docComparison.getValueGroups().size();
		}
		return new Pair (keyAmbiguous, valueAmbiguous);
	}
}
