/*
 * Holds the settings for comparing a source collection with a target collection: the two
 * collection configs, how documents are matched, which fields are compared or ignored, the batch
 * size and the number handling. toMap flattens it into a map with a VERSION key, where some
 * numbers and flags are stored as strings and others as Booleans. fromMapStrict reads that full
 * form back, and fromMap accepts older or partial maps, fills in defaults and takes the collection
 * ids from its caller. copy chains toMap and fromMapStrict. The three field lists are never
 * replaced after construction, so their setters clear and refill them in place.
 */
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

public class ComparisonConfig
{
	// Field names below are looked up by name in registerConverters.
	
	private static final int VERSION = 2; // format version written by toMap
	
	public static final MatchFieldList DEFAULT_MATCH_FIELDS; // default match fields: "_id"
	
	public static final int DEFAULT_BATCH_SIZE = 1000; // default batch size
	
	public static final double DEFAULT_FLOAT_TOLERANCE = 0.000001; // default float comparison tolerance
	
	/**
	 * Built once at class load. getEffectiveMatchFields hands out this same object, while fromMap
	 * gives each config its own copy through the copy constructor.
	 */
	static
	{
		DEFAULT_MATCH_FIELDS = new MatchFieldList();
		DEFAULT_MATCH_FIELDS.add(new MatchField ("_id", MatchType.N_A));
	}
	
	private final CollectionConfig sourceConfig; // source collection config
	private final CollectionConfig targetConfig; // target collection config
	
	private boolean matchOnId; // match on id
	private final MatchFieldList matchFields; // match fields
	private CompareMode compareMode; // compare mode
	private final MatchFieldList comparisonFields; // comparison fields
	private final MatchFieldList ignoredFields; // ignored fields
	private int batchSize; // batch size
	private boolean numbersEqual; // numbers equal
	private boolean compareFloatsWithTolerance; // compare floats with tolerance
	/**
	 * The seven-argument constructor leaves this at 0.0, not DEFAULT_FLOAT_TOLERANCE; only the
	 * longer constructors, fromMap and setFloatTolerance give it a value.
	 */
	private double floatTolerance; // float tolerance
	private boolean treatNullAsMissing; // treat null as missing
	
	/**
	 * The lists passed in are kept by reference, not copied. A null list becomes an empty one, so
	 * later code can iterate without null checks. The batch size starts at DEFAULT_BATCH_SIZE,
	 * numbersEqual at false and treatNullAsMissing at true, while the two float settings keep the
	 * Java defaults false and 0.0.
	 */
	public ComparisonConfig (CollectionConfig sourceConfig, CollectionConfig targetConfig, boolean matchOnId, MatchFieldList matchFields, CompareMode compareMode, MatchFieldList comparisonFields, MatchFieldList ignoredFields)
	{
		this.sourceConfig = sourceConfig;
		this.targetConfig = targetConfig;
		this.matchOnId = matchOnId;
		this.matchFields = matchFields == null ? new MatchFieldList() : matchFields;
		this.compareMode = compareMode;
		this.comparisonFields = comparisonFields == null ? new MatchFieldList() : comparisonFields;
		this.ignoredFields = ignoredFields == null ? new MatchFieldList() : ignoredFields;
		this.batchSize = DEFAULT_BATCH_SIZE;
		this.numbersEqual = false;
		this.treatNullAsMissing = true;
	}
	
	/**
	 * Runs the base constructor first and then overwrites its batch and number defaults with the
	 * given values.
	 */
	public ComparisonConfig (CollectionConfig sourceConfig, CollectionConfig targetConfig, boolean matchOnId, MatchFieldList matchFields, CompareMode compareMode, MatchFieldList comparisonFields, MatchFieldList ignoredFields, int batchSize, boolean numbersEqual, boolean compareFloatsWithTolerance, double floatTolerance)
	{
		this(sourceConfig, targetConfig, matchOnId, matchFields, compareMode, comparisonFields, ignoredFields);
		this.batchSize = batchSize;
		this.numbersEqual = numbersEqual;
		this.compareFloatsWithTolerance = compareFloatsWithTolerance;
		this.floatTolerance = floatTolerance;
	}
	
	/**
	 * The full form that both map readers call; treatNullAsMissing is set last, so it overrides
	 * the true default from the base constructor.
	 */
	public ComparisonConfig (CollectionConfig sourceConfig, CollectionConfig targetConfig, boolean matchOnId, MatchFieldList matchFields, CompareMode compareMode, MatchFieldList comparisonFields, MatchFieldList ignoredFields, int batchSize, boolean numbersEqual, boolean compareFloatsWithTolerance, double floatTolerance, boolean treatNullAsMissing)
	{
		this(sourceConfig, targetConfig, matchOnId, matchFields, compareMode, comparisonFields, ignoredFields, batchSize, numbersEqual, compareFloatsWithTolerance, floatTolerance);
		this.treatNullAsMissing = treatNullAsMissing;
	}
	
	/**
	 * Makes a copy by round trip: toMap writes every key that fromMapStrict requires, and
	 * fromMapStrict rebuilds fresh MatchFieldList objects from the maps, so the copy does not
	 * share field lists with this config.
	 */
	public ComparisonConfig copy()
	{
		return fromMapStrict (toMap());
	}
	
	/**
	 * Lenient reader. Only VERSION and the two collection config maps must be present, otherwise
	 * IllegalStateException names what is missing. The collection ids come from the arguments.
	 * Anything absent or unparsable falls back: match fields to a copy of DEFAULT_MATCH_FIELDS,
	 * the other lists to empty, the batch size to 1000, the tolerance to 0.000001, the two string
	 * flags to false, and matchOnId and treatNullAsMissing to true.
	 */
	public static ComparisonConfig fromMap (Map map, UUID sourceCollectionId, UUID targetCollectionId)
		throws IllegalStateException
	{
		Set missing = SetDifferences.difference (Sets.newHashSet ("VERSION", "sourceCollectionConfig", "targetCollectionConfig"),
			map);
			
		// A non-empty result stops the reader before any value is parsed.
		if (missing.isEmpty() == false)
			throw new IllegalStateException ("Comparison config has missing fields: " + missing);
		
		// Casting an Object to int goes through Integer, so the stored value must be a boxed
		// Integer.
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
		if (version == 1 || version == VERSION)
		{
			matchFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("matchFields"));
			comparisonFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("comparisonFields"));
			ignoredFields = MatchFieldList.fromMaps ((java.util.List<Map>) map.get ("ignoredFields"));
			
			batchSizeStr = (String) map.get ("batchSize");
			numbersEqualStr = (String) map.get ("numbersEqual");
			compareFloatsWithToleranceStr = (String) map.get ("compareFloatsWithTolerance");
			floatToleranceStr = (String) map.get ("floatComparisonTolerance");
		}
		
		// These stay null only when the version branch above was skipped, because fromMaps always
		// returns a list.
		if (matchFields == null)
			matchFields = new MatchFieldList (ComparisonConfig.DEFAULT_MATCH_FIELDS);
		
		if (comparisonFields == null)
			comparisonFields = new MatchFieldList();
		
		if (ignoredFields == null)
			ignoredFields = new MatchFieldList();
		
		int batchSize;
		if (batchSizeStr == null)
			batchSize = DEFAULT_BATCH_SIZE;
		else
		{
			// For example, "250" gives 250, while "abc" or "" fall back to 1000.
			try
			{ batchSize = Integer.parseInt (batchSizeStr); }
			catch (NumberFormatException e)
			{ batchSize = DEFAULT_BATCH_SIZE; }
		}
		
		// Only the exact string "true" yields true; "TRUE", "yes" or a missing key all yield
		// false.
		boolean numbersEqual = numbersEqualStr == null ? false : numbersEqualStr.equals ("true");
		
		boolean compareFloatsWithTolerance = compareFloatsWithToleranceStr == null ? false : compareFloatsWithToleranceStr.equals ("true");
		
		double floatTolerance;
		if (floatToleranceStr == null)
			floatTolerance = DEFAULT_FLOAT_TOLERANCE;
		else
		{
			try
			{ floatTolerance = Double.parseDouble (floatToleranceStr); }
			catch (NumberFormatException e)
			{ floatTolerance = DEFAULT_FLOAT_TOLERANCE; }
		}
		
		// This flag is read outside the version branch, so it applies to every version. It is
		// stored as a Boolean rather than a string; an absent or null value keeps the default
		// true.
		if (map.get ("treatNullAsMissing") != null)
			treatNullAsMissing = (Boolean) map.get ("treatNullAsMissing");
		
		// matchOnId falls back to true only when the key is absent from the map.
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
	 * Reader for the full form that toMap writes. Every one of the twelve listed keys must be
	 * present, otherwise IllegalStateException is thrown. The collection configs are rebuilt by
	 * their own strict reader, so no ids are passed in. An unparsable batch size or tolerance
	 * still falls back to the defaults.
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
		
		// The value is compared with the string "true", as toMap writes it, so a Boolean true
		// stored here would read as false.
		boolean numbersEqual = map.get ("numbersEqual").equals ("true");
		
		boolean compareFloatsWithTolerance = map.get ("compareFloatsWithTolerance").equals ("true");
		
		String floatToleranceStr = (String) map.get ("floatComparisonTolerance");
		
		// Unlike numbersEqual, this flag is expected as a Boolean, matching what toMap puts.
		boolean treatNullAsMissing = (Boolean) map.get ("treatNullAsMissing");
		
		int batchSize;
		try
		{ batchSize = Integer.parseInt (batchSizeStr); }
		catch (NumberFormatException e)
		{ batchSize = DEFAULT_BATCH_SIZE; }
		
		double floatTolerance;
		try
		{ floatTolerance = Double.parseDouble (floatToleranceStr); }
		catch (NumberFormatException e)
		{ floatTolerance = DEFAULT_FLOAT_TOLERANCE; }
		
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
	 * LinkedHashMap keeps the keys in insertion order. The batch size, numbersEqual,
	 * compareFloatsWithTolerance and the tolerance are written as strings, while matchOnId and
	 * treatNullAsMissing stay Booleans; both readers cast to exactly these types. For example, a
	 * batch size of 500 is stored as "500".
	 */
	public Map toMap()
	{
		Map ans = new LinkedHashMap();
		ans.put ("VERSION", VERSION);
		ans.put ("sourceCollectionConfig", sourceConfig.toMap());
		ans.put ("targetCollectionConfig", targetConfig.toMap());
		ans.put ("matchOnId", matchOnId);
		ans.put ("matchFields", matchFields.toMaps());
		ans.put ("compareMode", compareMode.toString());
		ans.put ("comparisonFields", comparisonFields.toMaps());
		ans.put ("ignoredFields", ignoredFields.toMaps());
		ans.put ("batchSize", "" + batchSize);
		ans.put ("numbersEqual", (numbersEqual ? "true" : "false"));
		ans.put ("compareFloatsWithTolerance", (compareFloatsWithTolerance ? "true" : "false"));
		// The key is floatComparisonTolerance, not the field name; both readers look it up under
		// this key.
		ans.put ("floatComparisonTolerance", "" + floatTolerance);
		ans.put ("treatNullAsMissing", treatNullAsMissing);
		return ans;
	}
	
	public CollectionConfig getSourceConfig()
	{ return sourceConfig; }
	
	public CollectionConfig getTargetConfig()
	{ return targetConfig; }
	
	public boolean isMatchOnId()
	{ return matchOnId; }
	
	public void setMatchOnId (boolean m)
	{ matchOnId = m; }
	
	/**
	 * When matchOnId is set, the stored matchFields are ignored and the shared
	 * DEFAULT_MATCH_FIELDS object itself is returned, so changing the returned list changes the
	 * defaults for every config.
	 */
	public MatchFieldList getEffectiveMatchFields()
	{
		if (matchOnId)
			return DEFAULT_MATCH_FIELDS;
		else
			return matchFields;
	}
	
	public MatchFieldList getMatchFields()
	{ return matchFields; }
	
	/**
	 * Joins the escaped names of the effective match fields with ", ". With matchOnId set, the
	 * result is the escaped form of _id; an empty list gives "".
	 */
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
	 * Refills the final list in place, so a list already obtained from getMatchFields sees the new
	 * contents. The argument must not be this config's own list, because clearing it first would
	 * leave nothing to copy.
	 */
	public void setMatchFields (MatchFieldList fields)
	{
		matchFields.clear();
		for (MatchField field : (Iterable<MatchField>) fields)
			matchFields.add(field);
	}
	
	public CompareMode getCompareMode()
	{ return compareMode; }
	
	public void setCompareMode (CompareMode c)
	{ compareMode = c; }
	
	public MatchFieldList getComparisonFields()
	{ return comparisonFields; }
	
	/**
	 * ALL_FIELDS returns a fixed label. SPECIFIC_FIELDS lists comparisonFields, and any other mode
	 * lists ignoredFields after a prefix. Any-occurrence fields get " (any)" appended; for
	 * example, SPECIFIC_FIELDS with fields a and b, where b is any-occurrence, gives "a, b (any)"
	 * once the escaped names are joined.
	 */
	public String describeComparisonFields()
	{
		if (getCompareMode() == CompareMode.ALL_FIELDS)
			return "All Fields";
		
		StringBuilder ans = new StringBuilder();
		MatchFieldList fields;
		if (compareMode == CompareMode.SPECIFIC_FIELDS)
			fields = comparisonFields;
		else
		{
			fields = ignoredFields;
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
	
	/**
	 * Refills in place, under the same rule as setMatchFields: the argument must not be this
	 * config's own list.
	 */
	public void setComparisonFields (MatchFieldList fields)
	{
		comparisonFields.clear();
		for (MatchField field : (Iterable<MatchField>) fields)
			comparisonFields.add(field);
	}
	
	public MatchFieldList getIgnoredFields()
	{ return ignoredFields; }
	
	/**
	 * Refills in place, under the same rule as setMatchFields: the argument must not be this
	 * config's own list.
	 */
	public void setIgnoredFields (MatchFieldList fields)
	{
		ignoredFields.clear();
		for (MatchField field : (Iterable<MatchField>) fields)
			ignoredFields.add(field);
	}
	
	public int getBatchSize()
	{ return batchSize; }
	
	public void setBatchSize (int f)
	{ batchSize = f; }
	
	public boolean isNumbersEqual()
	{ return numbersEqual; }
	
	public void setNumbersEqual (boolean e)
	{ numbersEqual = e; }
	
	public boolean isCompareFloatsWithTolerance()
	{ return compareFloatsWithTolerance; }
	
	public void setCompareFloatsWithTolerance (boolean c)
	{ compareFloatsWithTolerance = c; }
	
	public double getFloatTolerance()
	{ return floatTolerance; }
	
	public void setFloatTolerance (double f)
	{ floatTolerance = f; }
	
	public void setTreatNullAsMissing (boolean s)
	{ treatNullAsMissing = s; }
	
	public boolean isTreatNullAsMissing()
	{ return treatNullAsMissing; }
	
	public boolean isValid()
	{
		return true;
	}
	
	/**
	 * Compares the collection configs, the mode, the three lists element by element in order, the
	 * batch size and numbersEqual. matchOnId, the float settings and treatNullAsMissing are not
	 * compared, so two configs that differ only in those are equal.
	 */
	@Override
	public boolean equals (Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		ComparisonConfig that = (ComparisonConfig) o;
		
		if (!Objects.equals (this.sourceConfig, that.sourceConfig))
			return false;
		if (!Objects.equals (this.targetConfig, that.targetConfig))
			return false;
		if (this.compareMode != that.compareMode)
			return false;
		
		if (this.matchFields == null)
			return that.matchFields == null;
		if (that.matchFields == null)
			return false;
		if (this.matchFields.size() != that.matchFields.size())
			return false;
		for (int i = 0; i < this.matchFields.size(); i++)
			if (!this.matchFields.get (i).equals (that.matchFields.get (i)))
				return false;
		
		if (this.comparisonFields == null)
			return that.comparisonFields == null;
		if (that.comparisonFields == null)
			return false;
		if (this.comparisonFields.size() != that.comparisonFields.size())
			return false;
		for (int i = 0; i < this.comparisonFields.size(); i++)
			if (!this.comparisonFields.get (i).equals (that.comparisonFields.get (i)))
				return false;
		
		if (this.ignoredFields == null)
			return that.ignoredFields == null;
		if (that.ignoredFields == null)
			return false;
		if (this.ignoredFields.size() != that.ignoredFields.size())
			return false;
		for (int i = 0; i < this.ignoredFields.size(); i++)
			if (!this.ignoredFields.get (i).equals (that.ignoredFields.get (i)))
				return false;
		
		if (this.batchSize != that.batchSize)
			return false;
		if (this.numbersEqual != that.numbersEqual)
			return false;
			
		return true;
	}
	
	/**
	 * Folds in the same members that equals checks, in the same order, using the usual multiplier
	 * 31, so equal configs produce equal hashes. compareMode must be non-null here.
	 */
	@Override
	public int hashCode()
	{
		int result = sourceConfig != null ? sourceConfig.hashCode() : 0;
		result = 31 * result + (targetConfig != null ? targetConfig.hashCode() : 0);
		result = 31 * result + compareMode.hashCode();
		for (MatchField field : (Iterable<MatchField>) matchFields)
			result = 31 * result + (field != null ? field.hashCode() : 0);
		for (MatchField field : (Iterable<MatchField>) comparisonFields)
			result = 31 * result + (field != null ? field.hashCode() : 0);
		for (MatchField field : (Iterable<MatchField>) ignoredFields)
			result = 31 * result + (field != null ? field.hashCode() : 0);
		result = 31 * result + batchSize;
		result = 31 * result + (numbersEqual ? 1 : 0);
		return result;
	}
	
	/**
	 * Prints only the two collection configs.
	 */
	@Override
	public String toString()
	{ return "ComparisonConfigData{" +
			"sourceCollectionConfig=" + sourceConfig +
			", targetCollectionConfig=" + targetConfig +
			'}'; }
			
	/**
	 * Gives every declared field, static ones included, a two-letter XStream element name under
	 * ComparisonConfig. getDeclaredField makes a renamed field throw NoSuchFieldException, which
	 * is logged and skips the aliases after it.
	 */
	public static void registerConverters (XStream xstream)
	{
		// Short aliases for the serialized fields.
		try
		{
			xstream.aliasField ("dM", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("VERSION").getName());
			xstream.aliasField ("dN", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("DEFAULT_MATCH_FIELDS").getName());
			xstream.aliasField ("dO", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("DEFAULT_BATCH_SIZE").getName());
			xstream.aliasField ("dP", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("DEFAULT_FLOAT_TOLERANCE").getName());
			xstream.aliasField ("dQ", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("sourceConfig").getName());
			xstream.aliasField ("dR", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("targetConfig").getName());
			xstream.aliasField ("dS", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("matchOnId").getName());
			xstream.aliasField ("dT", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("matchFields").getName());
			xstream.aliasField ("dU", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("compareMode").getName());
			xstream.aliasField ("dV", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("comparisonFields").getName());
			xstream.aliasField ("dW", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("ignoredFields").getName());
			xstream.aliasField ("dX", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("batchSize").getName());
			xstream.aliasField ("dY", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("numbersEqual").getName());
			xstream.aliasField ("dZ", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("compareFloatsWithTolerance").getName());
			xstream.aliasField ("ea", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("floatTolerance").getName());
			xstream.aliasField ("eb", ComparisonConfig.class, ComparisonConfig.class.getDeclaredField ("treatNullAsMissing").getName());
		} catch (NoSuchFieldException e) { Logger.error (e, "Field not found"); }
	}
	
}
