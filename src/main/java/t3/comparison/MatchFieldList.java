/*
 * Keeps an ordered list of MatchField entries and decides whether a dotted field path is selected
 * by them. Both copying constructors copy each entry instead of sharing it. The map form is
 * converted to and from element by element through MatchField. matchesPath tests a path against
 * each entry in order and returns on the first hit.
 */
package t3.comparison;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import app.utils.document.CommandField;

public class MatchFieldList
		implements Iterable
{
	// Field name items is looked up by name in registerConverters.
	private List items = new ArrayList();
	
	public MatchFieldList()
	{ }
	
	public MatchFieldList (MatchFieldList original)
	{
		if (original == null)
			return;
		for (MatchField field : (Iterable<MatchField>) original)
			add(new MatchField (field));
	}
	
	public List getItems()
	{ return items; }
	
	/**
	 * Every element must be a MatchField; a null element makes the copy constructor fail.
	 */
	public MatchFieldList (List existingList)
	{
		if (existingList == null)
			return;
		for (Object item : existingList)
			add(new MatchField ((MatchField) item));
	}
	
	public List toMaps()
	{
		List ans = new ArrayList();
		for (MatchField field : (List<MatchField>) items)
			ans.add (field.toMap());
		return ans;
	}
	
	/**
	 * m must not be null. Each map goes through MatchField.fromMap and then through the copying
	 * constructor.
	 */
	public static MatchFieldList fromMaps (List m)
	{
		List items = new ArrayList();
		for (Object item : m)
			items.add (MatchField.fromMap ((Map) item));
		return new MatchFieldList (items);
	}
	
	public MatchField get (int index)
	{ return (MatchField) items.get (index); }
	
	public void removeAt (int index)
	{ items.remove (index); }
	
	public void add (MatchField f)
	{ items.add (f); }
	
	public boolean isEmpty()
	{ return items.isEmpty(); }
	
	public int size()
	{ return items.size(); }
	
	public void clear()
	{ items.clear(); }
	
	/**
	 * Removes only the first element that is the very same object (identity, not equals), and does
	 * nothing when there is none.
	 */
	public void remove (Object o)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get (i) == o)
			{
				items.remove (i);
				break;
			}
	}
	
	/**
	 * A null field gives false; otherwise the field's path is tested.
	 */
	public boolean matches (CommandField field)
	{
		if (field == null)
			return false;
		return matchesPath (field.getPath());
	}
	
	/**
	 * An absolute-path entry matches only when the whole path equals its name. An any-occurrence
	 * entry needs its name to fill whole dot-separated segments. For example, the name b matches
	 * a.b.c, b and abc.b: the search goes past the b inside abc and goes on from the next index.
	 * The same name does not match a.bc.
	 */
	public boolean matchesPath (String path)
	{
		nextField:
		for (MatchField field : (List<MatchField>) items)
		{
			if (field.matchType == MatchType.ANY_OCCURRENCE)
			{
				// The name must appear as whole dot-separated segments somewhere in the path.
				int i = -1;
				while (true)
				{
					i = path.indexOf (field.fieldName, i + 1);
					if (i == -1)
						continue nextField;
					boolean atStart = i == 0 || path.charAt (i - 1) == '.';
					// The name ends the path or is followed by a dot.
					boolean atEnd = (i + field.fieldName.length()) >= path.length() || path.charAt (i + field.fieldName.length()) == '.';
					if (atStart && atEnd)
						return true;
					if (i >= path.length())
						continue nextField;
				}
			}
			else if (field.fieldName.equals (path))
				return true;
		}
		return false;
	}
	
	@Override
	public Iterator iterator()
	{ return items.iterator(); }
	
	public static void registerConverters (XStream xstream)
	{
		// Short alias for the serialized field.
		try
		{
			xstream.aliasField ("ey", MatchFieldList.class, MatchFieldList.class.getDeclaredField ("items").getName());
		} catch (NoSuchFieldException e) { Logger.error (e, "Field not found"); }
	}
	
}
