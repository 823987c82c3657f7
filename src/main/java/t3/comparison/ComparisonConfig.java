package t3.comparison;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.utils.settings.SetDifferences;
import t3.utils.TextUtils;

/**
 * Holds the settings for comparing a source collection with a target one, and converts them to and
 * from plain maps for storage.
 */
public class ComparisonConfig
{
	// Field names below are looked up by name in registerConverters.
	
	private static final int km = 2; // format version written by toMap
	
	public static final MatchFieldList kn; // default match fields: "_id"
	
	public static final int ko = 1000; // default batch size
	
	public static final double kp = 0.000001; // default float comparison tolerance
	
	static
	{
		kn = new MatchFieldList();
		kn.add(new MatchField ("_id", MatchType.N_A));
	}
	
	private final CollectionConfig kq; // source collection config
	private final CollectionConfig kr; // target collection config
	
	private boolean ks; // match on id
	private final MatchFieldList kt; // match fields
	private CompareMode ku; // compare mode
	private final MatchFieldList kv; // comparison fields
	private final MatchFieldList kw; // ignored fields
	private int kx; // batch size
	private boolean ky; // numbers equal
	private boolean kz; // compare floats with tolerance
	private double kA; // float tolerance
	private boolean kB; // treat null as missing
	
	public ComparisonConfig (CollectionConfig sourceConfig, CollectionConfig targetConfig, boolean matchOnId, MatchFieldList matchFields, CompareMode compareMode, MatchFieldList comparisonFields, MatchFieldList ignoredFields)
	{
		this.kq = sourceConfig;
		this.kr = targetConfig;
		this.ks = matchOnId;
		this.kt = matchFields == null ? new MatchFieldList() : matchFields;
		this.ku = compareMode;
		this.kv = comparisonFields == null ? new MatchFieldList() : comparisonFields;
		this.kw = ignoredFields == null ? new MatchFieldList() : ignoredFields;
		this.kx = ko;
		this.ky = false;
		this.kB = true;
	}
	
	public ComparisonConfig (CollectionConfig sourceConfig, CollectionConfig targetConfig, boolean matchOnId, MatchFieldList matchFields, CompareMode compareMode, MatchFieldList comparisonFields, MatchFieldList ignoredFields, int batchSize, boolean numbersEqual, boolean compareFloatsWithTolerance, double floatTolerance)
	{
		this(sourceConfig, targetConfig, matchOnId, matchFields, compareMode, comparisonFields, ignoredFields);
		this.kx = batchSize;
		this.ky = numbersEqual;
		this.kz = compareFloatsWithTolerance;
		this.kA = floatTolerance;
	}
	
	public ComparisonConfig (CollectionConfig sourceConfig, CollectionConfig targetConfig, boolean matchOnId, MatchFieldList matchFields, CompareMode compareMode, MatchFieldList comparisonFields, MatchFieldList ignoredFields, int batchSize, boolean numbersEqual, boolean compareFloatsWithTolerance, double floatTolerance, boolean treatNullAsMissing)
	{
		this(sourceConfig, targetConfig, matchOnId, matchFields, compareMode, comparisonFields, ignoredFields, batchSize, numbersEqual, compareFloatsWithTolerance, floatTolerance);
		this.kB = treatNullAsMissing;
	}
	
	public ComparisonConfig copy()
	{
		return fromMapStrict (toMap());
	}
	
	public static ComparisonConfig fromMap (Map map, UUID sourceCollectionId, UUID targetCollectionId)
		throws IllegalStateException
	{
		// Only the version and the two collection configs are required here; every other key falls
		// back to a default below.
		Set missing = SetDifferences.difference (Sets.newHashSet ("VERSION", "sourceCollectionConfig", "targetCollectionConfig"),
			map);
			
		if (missing.isEmpty() == false)
			throw new IllegalStateException ("Comparison config has missing fields: " + missing);
		
		int version = (int) map.get ("VERSION");
		
		MatchFieldList matchFields = null;
		MatchFieldList comparisonFields = null;
		MatchFieldList ignoredFields = null;
		String batchSizeStr = null;
		String numbersEqualStr = null;
		String compareFloatsWithToleranceStr = null;
		String floatToleranceStr = null;
		boolean treatNullAsMissing = true;
		
		// Version 1 maps and maps in the version written by toMap have their lists and number
		// strings read; any other version keeps the defaults for those fields.
		if (version == 1 || version == km)
		{
			matchFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("matchFields"));
			comparisonFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("comparisonFields"));
			ignoredFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("ignoredFields"));
			
			batchSizeStr = (String) map.get ("batchSize");
			numbersEqualStr = (String) map.get ("numbersEqual");
			compareFloatsWithToleranceStr = (String) map.get ("compareFloatsWithTolerance");
			floatToleranceStr = (String) map.get ("floatComparisonTolerance");
		}
		
		// The default match list is copied, so later edits to this config never change the shared
		// static list.
		if (matchFields == null)
			matchFields = new MatchFieldList (ComparisonConfig.kn);
		
		if (comparisonFields == null)
			comparisonFields = new MatchFieldList();
		
		if (ignoredFields == null)
			ignoredFields = new MatchFieldList();
		
		int batchSize;
		if (batchSizeStr == null)
			batchSize = ko;
		else
		{
			// A batch size that does not parse falls back to the default of 1000 rather than
			// failing the load.
			try
			{ batchSize = Integer.parseInt (batchSizeStr); }
			catch (NumberFormatException e)
			{ batchSize = ko; }
		}
		
		// Any value other than the exact string "true" reads as false, so "TRUE" or "yes" turn the
		// flag off.
		boolean numbersEqual = numbersEqualStr == null ? false : numbersEqualStr.equals ("true");
		
		boolean compareFloatsWithTolerance = compareFloatsWithToleranceStr == null ? false : compareFloatsWithToleranceStr.equals ("true");
		
		double floatTolerance;
		if (floatToleranceStr == null)
			floatTolerance = kp;
		else
		{
			try
			{ floatTolerance = Double.parseDouble (floatToleranceStr); }
			catch (NumberFormatException e)
			{ floatTolerance = kp; }
		}
		
		// This key holds a Boolean, not a string like the other flags, matching what toMap writes.
		if (map.get ("treatNullAsMissing") != null)
			treatNullAsMissing = (Boolean) map.get ("treatNullAsMissing");
		
		return new ComparisonConfig (
			CollectionConfig.fromMap ((Map) map.get ("sourceCollectionConfig"), sourceCollectionId),
			CollectionConfig.fromMap ((Map) map.get ("targetCollectionConfig"), targetCollectionId),
			map.containsKey ("matchOnId") ? ((Boolean) map.get ("matchOnId")) : true,
			matchFields,
			CompareMode.fromString ((String) map.get ("compareMode")),
			comparisonFields,
			ignoredFields,
			batchSize,
			numbersEqual,
			compareFloatsWithTolerance,
			floatTolerance,
			treatNullAsMissing
		);
	}
	
	/**
	 * Requires every key that toMap writes except floatComparisonTolerance; a missing key throws
	 * before anything is parsed.
	 */
	public static ComparisonConfig fromMapStrict (Map map)
		throws IllegalStateException
	{
		Set missing = SetDifferences.difference (Sets.newHashSet ("VERSION", "sourceCollectionConfig", "targetCollectionConfig", "matchOnId", "matchFields", "compareMode", "comparisonFields", "ignoredFields", "batchSize", "numbersEqual", "compareFloatsWithTolerance", "treatNullAsMissing"),
			map);
			
		if (missing.isEmpty() == false)
			throw new IllegalStateException ("Comparison config has missing fields: " + missing);
		
		MatchFieldList matchFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("matchFields"));
		MatchFieldList comparisonFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("comparisonFields"));
		MatchFieldList ignoredFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("ignoredFields"));
		
		String batchSizeStr = (String) map.get ("batchSize");
		
		// A present but null value throws NullPointerException here, as it also does for
		// treatNullAsMissing below.
		boolean numbersEqual = map.get ("numbersEqual").equals ("true");
		
		boolean compareFloatsWithTolerance = map.get ("compareFloatsWithTolerance").equals ("true");
		
		String floatToleranceStr = (String) map.get ("floatComparisonTolerance");
		
		boolean treatNullAsMissing = (Boolean) map.get ("treatNullAsMissing");
		
		int batchSize;
		try
		{ batchSize = Integer.parseInt (batchSizeStr); }
		catch (NumberFormatException e)
		{ batchSize = ko; }
		
		double floatTolerance;
		// An absent tolerance key gives a null string, which Double.parseDouble rejects with
		// NullPointerException, not NumberFormatException, so the fallback below does not catch
		// it.
		try
		{ floatTolerance = Double.parseDouble (floatToleranceStr); }
		catch (NumberFormatException e)
		{ floatTolerance = kp; }
		
		return new ComparisonConfig (
			CollectionConfig.fromMapStrict ((Map) map.get ("sourceCollectionConfig")),
			CollectionConfig.fromMapStrict ((Map) map.get ("targetCollectionConfig")),
			((Boolean) map.get ("matchOnId")),
			matchFields,
			CompareMode.fromString ((String) map.get ("compareMode")),
			comparisonFields,
			ignoredFields,
			batchSize,
			numbersEqual,
			compareFloatsWithTolerance,
			floatTolerance,
			treatNullAsMissing
		);
	}
	
	/**
	 * Numbers and most flags are written as strings, while matchOnId and treatNullAsMissing stay
	 * Booleans; the readers cast each key to that same type.
	 */
	public Map toMap()
	{
		Map ans = new LinkedHashMap();
		ans.put ("VERSION", km);
		ans.put ("sourceCollectionConfig", kq.toMap());
		ans.put ("targetCollectionConfig", kr.toMap());
		ans.put ("matchOnId", ks);
		ans.put ("matchFields", kt.toMaps());
		ans.put ("compareMode", ku.toString());
		ans.put ("comparisonFields", kv.toMaps());
		ans.put ("ignoredFields", kw.toMaps());
		ans.put ("batchSize", "" + kx);
		ans.put ("numbersEqual", (ky ? "true" : "false"));
		ans.put ("compareFloatsWithTolerance", (kz ? "true" : "false"));
		ans.put ("floatComparisonTolerance", "" + kA);
		ans.put ("treatNullAsMissing", kB);
		return ans;
	}
	
	public CollectionConfig getSourceConfig()
	{ return kq; }
	
	public CollectionConfig getTargetConfig()
	{ return kr; }
	
	public boolean isMatchOnId()
	{ return ks; }
	
	public void setMatchOnId (boolean m)
	{ ks = m; }
	
	public MatchFieldList getEffectiveMatchFields()
	{
		// With matchOnId set, the shared static list is returned, so a caller that edits it
		// changes the default for every config.
		if (ks)
			return kn;
		else
			return kt;
	}
	
	public MatchFieldList getMatchFields()
	{ return kt; }
	
	public String describeMatchFields()
	{
		StringBuilder ans = new StringBuilder();
		boolean first = true;
		for (MatchField field : (Iterable<MatchField>) getEffectiveMatchFields())
		{
			if (!first)
				ans.append (", ");
			ans.append (TextUtils.ESCAPER.escape (field.fieldName));
			first = false;
		}
		return ans.toString();
	}
	
	/**
	 * Copies into the existing list rather than replacing it, because the list field is final;
	 * passing this config's own list would clear it before the copy.
	 */
	public void setMatchFields (MatchFieldList fields)
	{
		kt.clear();
		for (MatchField field : (Iterable<MatchField>) fields)
			kt.add(field);
	}
	
	public CompareMode getCompareMode()
	{ return ku; }
	
	public void setCompareMode (CompareMode c)
	{ ku = c; }
	
	public MatchFieldList getComparisonFields()
	{ return kv; }
	
	public String describeComparisonFields()
	{
		if (getCompareMode() == CompareMode.ALL_FIELDS)
			return "All Fields";
		
		StringBuilder ans = new StringBuilder();
		MatchFieldList fields;
		// Any mode other than ALL_FIELDS and SPECIFIC_FIELDS is described from the ignored fields.
		if (ku == CompareMode.SPECIFIC_FIELDS)
			fields = kv;
		else
		{
			fields = kw;
			ans.append ("All fields, except: ");
		}
		boolean first = true;
		for (MatchField field : (Iterable<MatchField>) fields)
		{
			if (!first)
				ans.append (", ");
			ans.append (TextUtils.ESCAPER.escape (field.fieldName));
			if (field.matchType == MatchType.ANY_OCCURRENCE)
				ans.append (" (any)");
			first = false;
		}
		return ans.toString();
	}
	
	public void setComparisonFields (MatchFieldList fields)
	{
		kv.clear();
		for (MatchField field : (Iterable<MatchField>) fields)
			kv.add(field);
	}
	
	public MatchFieldList getIgnoredFields()
	{ return kw; }
	
	public void setIgnoredFields (MatchFieldList fields)
	{
		kw.clear();
		for (MatchField field : (Iterable<MatchField>) fields)
			kw.add(field);
	}
	
	public int getBatchSize()
	{ return kx; }
	
	public void setBatchSize (int f)
	{ kx = f; }
	
	public boolean isNumbersEqual()
	{ return ky; }
	
	public void setNumbersEqual (boolean e)
	{ ky = e; }
	
	public boolean isCompareFloatsWithTolerance()
	{ return kz; }
	
	public void setCompareFloatsWithTolerance (boolean c)
	{ kz = c; }
	
	public double getFloatTolerance()
	{ return kA; }
	
	public void setFloatTolerance (double f)
	{ kA = f; }
	
	public void setTreatNullAsMissing (boolean s)
	{ kB = s; }
	
	public boolean isTreatNullAsMissing()
	{ return kB; }
	
	public boolean isValid()
	{
		return true;
	}
	
	/**
	 * Lists are compared item by item in order, so the same fields in a different order are
	 * unequal. matchOnId, the float settings and treatNullAsMissing are not compared.
	 */
	@Override
	public boolean equals (Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		ComparisonConfig that = (ComparisonConfig) o;
		
		if (!Objects.equals (this.kq, that.kq))
			return false;
		if (!Objects.equals (this.kr, that.kr))
			return false;
		if (this.ku != that.ku)
			return false;
		
		if (this.kt == null)
			return that.kt == null;
		if (that.kt == null)
			return false;
		if (this.kt.size() != that.kt.size())
			return false;
		for (int i = 0; i < this.kt.size(); i++)
			if (!this.kt.get (i).equals (that.kt.get (i)))
				return false;
		
		if (this.kv == null)
			return that.kv == null;
		if (that.kv == null)
			return false;
		if (this.kv.size() != that.kv.size())
			return false;
		for (int i = 0; i < this.kv.size(); i++)
			if (!this.kv.get (i).equals (that.kv.get (i)))
				return false;
		
		if (this.kw == null)
			return that.kw == null;
		if (that.kw == null)
			return false;
		if (this.kw.size() != that.kw.size())
			return false;
		for (int i = 0; i < this.kw.size(); i++)
			if (!this.kw.get (i).equals (that.kw.get (i)))
				return false;
		
		if (this.kx != that.kx)
			return false;
		if (this.ky != that.ky)
			return false;
			
		return true;
	}
	
	/**
	 * Covers the same fields as equals, in the same order, so equal configs give equal hashes.
	 */
	@Override
	public int hashCode()
	{
		int result = kq != null ? kq.hashCode() : 0;
		result = 31 * result + (kr != null ? kr.hashCode() : 0);
		result = 31 * result + ku.hashCode();
		for (MatchField field : (Iterable<MatchField>) kt)
			result = 31 * result + (field != null ? field.hashCode() : 0);
		for (MatchField field : (Iterable<MatchField>) kv)
			result = 31 * result + (field != null ? field.hashCode() : 0);
		for (MatchField field : (Iterable<MatchField>) kw)
			result = 31 * result + (field != null ? field.hashCode() : 0);
		result = 31 * result + kx;
		result = 31 * result + (ky ? 1 : 0);
		return result;
	}
	
	@Override
	public String toString()
	{ return "ComparisonConfigData{" +
			"sourceCollectionConfig=" + kq +
			", targetCollectionConfig=" + kr +
			'}'; }
			
	/**
	 * Field names are read by reflection, so renaming a field without renaming it here only logs
	 * an error and leaves that field unaliased.
	 */
	public static void registerConverters (XStream xstream)
	{
		// Short aliases for the serialized fields.
		try
		{
			xstream.aliasField ("dM", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("km").getName());
			xstream.aliasField ("dN", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kn").getName());
			xstream.aliasField ("dO", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("ko").getName());
			xstream.aliasField ("dP", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kp").getName());
			xstream.aliasField ("dQ", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kq").getName());
			xstream.aliasField ("dR", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kr").getName());
			xstream.aliasField ("dS", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("ks").getName());
			xstream.aliasField ("dT", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kt").getName());
			xstream.aliasField ("dU", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("ku").getName());
			xstream.aliasField ("dV", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kv").getName());
			xstream.aliasField ("dW", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kw").getName());
			xstream.aliasField ("dX", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kx").getName());
			xstream.aliasField ("dY", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("ky").getName());
			xstream.aliasField ("dZ", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kz").getName());
			xstream.aliasField ("ea", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kA").getName());
			xstream.aliasField ("eb", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("kB").getName());
		} catch (NoSuchFieldException e) { Logger.error (e, "Field not found"); }
	}
	
}
