/*
 * Builds and runs a MongoDB find on one collection from a list of named options. Builder methods
 * append options. The "find" option, which holds the filter and an optional projection, is kept in
 * slot 0, and isValid rejects any other first option. applyOptions starts a FindIterable from the
 * filter, projection, sort, limit and skip getters. It then replays every modifier onto that
 * iterable in list order, shifts skip and limit by offset, and stores the result with setIterable.
 * count and explain read the same getters to build driver count options and an explain command,
 * and every copy path ends in copyQuery.
 */
package t3.utils.registry.query;

import com.mongodb.MongoExecutionTimeoutException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CountOptions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.pmw.tinylog.Logger;

import t3.utils.CollationParseException;
import t3.utils.MongoUtils;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.explain.ExplainOptions;
import t3.utils.explain.ExplainResult;
import t3.utils.command.CommandResults;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonQueryParser;

public class FindQuery extends QueryBase {

	/**
	 * Raw set handed in by createWithKeys and returned by getProjectionKeys; it is null for the
	 * other factories.
	 */
	private Set projectionKeys;

	/**
	 * Convenience constructor. Creates a query on the given database and
	 * collection without any options.
	 */
	public static FindQuery of(final String database, final String collection) {
		return new FindQuery(null, database, collection, null, null);
	}

	/**
	 * Convenience constructor.
	 */
	public static FindQuery withConnection(final ConnectionEnvironment connection, final String database,
			final String collection) {
		return new FindQuery(connection, database, collection, null, null);
	}

	public static FindQuery create(final String database, final String collection, final QueryOptions options) {
		return new FindQuery(null, database, collection, options, null);
	}

	public static FindQuery createWithKeys(final String database, final String collection, final QueryOptions options,
			final Set projectionKeys) {
		return new FindQuery(null, database, collection, options, projectionKeys);
	}

	/* Hide constructors */
	protected FindQuery(final ConnectionEnvironment connection, final String database, final String collection,
			final QueryOptions options, final Set projectionKeys) {
		super(connection, database, collection, options);
		this.projectionKeys = projectionKeys;
		// Seeds the filter text from the find option's JSON, or "{}" when there is none.
		setFilterText(StringUtils.trimToEmpty(getFilterJson()));
	}

	@Override
	public CollectionQuery addOption(final QueryOption option) {
		// Inserts an empty find first when the first option added is a modifier, so slot 0 is
		// always find. For example, sort({a:1}) on a new query yields [find({}), sort({a:1})].
		if (hasNoOptions() && !option.isFind()) {
			super.option("find", new Document());
		}
		// A filter given after modifiers replaces the command option, which stays first.
		CollectionQuery retval = option.isFind() && !hasNoOptions() ? replaceCommandOption(option)
				: super.addOption(option);
		// Runs after every addition, so the filter text follows a replaced filter.
		setFilterText(getFilterJson());
		return retval;
	}

	/**
	 * Each call replaces the "find" option, which is always the first.
	 */
	public FindQuery setFilterAndProjection(final Document filter, Document projection) {
		// A null filter becomes an empty Document, and the projection is passed only when
		// non-null. The find option therefore has one argument or two, and getProjection reads the
		// second.
		if (projection == null) {
			if (filter == null) {
				option("find", new Document());
			} else {
				option("find", filter);
			}
		} else {
			if (filter == null) {
				option("find", new Document(), projection);
			} else {
				option("find", filter, projection);
			}
		}
		return this;
	}

	public FindQuery filter(final Document filter) {
		return setFilterAndProjection(filter, null);
	}

	public FindQuery filterAndProjectionJson(final String json, final String projectionJson) throws JsonParseException {
		// Both strings are parsed before the option changes, so a parse failure leaves the query
		// as it was.
		return setFilterAndProjection(JsonQueryParser.parseFilter(json), JsonQueryParser.parseProjection(projectionJson));
	}

	public FindQuery filterPattern(final String regex, final String projectionJson, boolean ignoreCase)
			throws JsonParseException {
		return setFilterAndProjection(JsonQueryParser.parsePatternFilter(regex, ignoreCase),
				JsonQueryParser.parseProjection(projectionJson));
	}

	public FindQuery filterJson(final String json) throws JsonParseException {
		return filterAndProjectionJson(json, null);
	}

	public FindQuery sort(final Document sort) {
		// A null sort adds nothing and keeps any earlier sort.
		if (sort != null) {
			option("sort", sort);
		}
		return this;
	}

	public FindQuery sortJson(final String sortJson) throws JsonParseException {
		return sort(JsonQueryParser.parseSort(sortJson));
	}

	public FindQuery skip(final int skip) {
		// Zero or negative values add nothing, so a query with no skip option reads back 0 from
		// getSkip.
		if (skip > 0) {
			option("skip", skip);
		}
		return this;
	}

	public FindQuery limit(final int limit) {
		if (limit > 0) {
			option("limit", limit);
		}
		return this;
	}

	public FindQuery maxTimeMs(final long millis) {
		if (millis > 0) {
			option("maxTimeMS", millis);
		}
		return this;
	}

	public FindQuery noCursorTimeout(final boolean value) {
		// Unlike the numeric setters, false is recorded too.
		option("noCursorTimeout", value);
		return this;
	}

	public FindQuery allowPartialResults(final boolean value) {
		option("allowPartialResults", value);
		return this;
	}

	public FindQuery batchSize(final int value) {
		if (value > 0) {
			option("batchSize", value);
		}
		return this;
	}

	public FindQuery collation(final Collation collation) {
		final String optionName = "collation";
		// Null removes any collation option instead of adding one.
		if (collation == null) {
			removeOption(optionName);
		} else {
			option(optionName, collation);
		}
		return this;
	}

	public FindQuery hint(final BsonValue value) {
		if (value != null) {
			option("hint", value);
		}
		return this;
	}

	public FindQuery max(final Bson value) {
		if (value != null) {
			option("max", value);
		}
		return this;
	}

	public FindQuery min(final Bson value) {
		if (value != null) {
			option("min", value);
		}
		return this;
	}

	public FindQuery returnKey(final boolean value) {
		option("returnKey", value);
		return this;
	}

	public FindQuery showRecordId(final boolean value) {
		option("showRecordId", value);
		return this;
	}

	public FindQuery allowDiskUse(final boolean value) {
		option("allowDiskUse", value);
		return this;
	}

	public Document getFilter() {
		// Null when there is no find option or its first argument is not a Document, since
		// getValue returns null on a failed cast.
		return (Document) getOptionValue("find", 0, Document.class);
	}

	public Document getProjection() {
		return (Document) getOptionValue("find", 1, Document.class);
	}

	public boolean hasProjection() {
		// A missing projection and an empty projection both count as none.
		return !MongoUtils.nullToEmpty(getProjection())
				.isEmpty();
	}

	public Document getSort() {
		return (Document) getOptionValue("sort", 0, Document.class);
	}

	public boolean hasSort() {
		return !MongoUtils.nullToEmpty(getSort())
				.isEmpty();
	}

	public int getSkip() {
		// Read as a Number and narrowed to int; 0 when no skip option exists.
		Number value = (Number) getOptionValue("skip", 0, Number.class);
		return value != null ? value.intValue() : 0;
	}

	public int getLimit() {
		Number value = (Number) getOptionValue("limit", 0, Number.class);
		return value != null ? value.intValue() : 0;
	}

	public Optional getHint() {
		return Optional.ofNullable((BsonValue) getOptionValue("hint", 0, BsonValue.class));
	}

	public Collation getCollation() {
		// Searches modifiers only. A Document is parsed into a Collation, while a parse failure,
		// any other argument type or a missing option gives null.
		Optional<QueryOption> collationOptionOpt = findOption("collation");
		if (collationOptionOpt.isPresent()) {
			Object collationObject = collationOptionOpt.get()
					.get(0);
			if (collationObject instanceof Document) {
				try {
					Collation collation = MongoUtils.parseCollation((Document) collationObject);
					return collation;
				} catch (CollationParseException e) {
					return null;
				}
			} else if (collationObject instanceof Collation) {
				return (Collation) collationObject;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public Set getProjectionKeys() {
		return projectionKeys;
	}

	public boolean isDiskUseAllowed() {
		Optional<QueryOption> option = findOption("allowDiskUse");
		if (option.isPresent()) {
			// Takes the first allowDiskUse modifier; false when none is present.
			return (Boolean) option.get()
					.getValue(0, Boolean.class);
		}
		return false;
	}

	private Optional<QueryOption> findOption(final String name) {
		Objects.requireNonNull(name);
		// The earliest modifier with the name wins, and a null name throws NullPointerException.
		return streamOptions().filter(option -> name.equals(option.getName()))
				.findFirst();
	}

	@Override
	public void configureIterable() {
		final MongoIterable iterable = getIterable();
		// Only a FindIterable can take the setting; any other iterable is left unchanged apart
		// from a debug log.
		if (!(iterable instanceof FindIterable)) {
			Logger.debug("MongoIterable object is not FindIterable. Cannot set no timeout option");
			return;
		}
		((FindIterable) iterable).noCursorTimeout(true);
	}

	@Override
	protected void applyOptions() {

		final MongoCollection coll = getMongoCollection();
		final Document filterDoc = MongoUtils.nullToEmpty(getFilter());
		final Document projDoc = MongoUtils.nullToEmpty(getProjection());
		final Document sortDoc = MongoUtils.nullToEmpty(getSort());
		// A missing filter, projection or sort becomes an empty Document, and a missing limit or
		// skip becomes 0, which the driver treats as no limit and no skip.
		final FindIterable init = coll.find(filterDoc)
				.projection(projDoc)
				.sort(sortDoc)
				.limit(getLimit())
				.skip(getSkip());

		// Modifiers are replayed in list order, so a later limit, skip or sort overrides the base
		// value and any earlier one. Five legacy names are only logged. Any name not listed throws
		// IllegalArgumentException, which ends applyOptions before setIterable runs.
		streamOptions().forEach((option) -> {
			final String optionName = option.getName();
			if ("_addSpecial".equals(optionName)) {
				Logger.debug("Deprecated and/or removed method call: " + optionName);
			} else if ("addOption".equals(optionName)) {
				Logger.debug("Deprecated and/or removed method call: " + optionName);
			} else if ("pretty".equals(optionName)) {
				Logger.debug("Deprecated and/or removed method call: " + optionName);
			} else if ("readPref".equals(optionName)) {
				Logger.debug("Deprecated and/or removed method call: " + optionName);
			} else if ("showDiskLoc".equals(optionName)) {
				Logger.debug("Deprecated and/or removed method call: " + optionName);
			} else if ("batchSize".equals(optionName)) {
				// getNumber reads the argument through its string form, so any numeric type works.
				final int value = option.getNumber(0)
						.intValue();
				init.batchSize(value);
			} else if ("hint".equals(optionName)) {
				final BsonValue value = (BsonValue) option.getValue(0, BsonValue.class);
				// A document is an index specification and a string is an index name. Anything
				// else, including a value that failed the cast, throws.
				if (value instanceof BsonDocument) {
					init.hint((Bson) value);
				} else if (value instanceof BsonString) {
					init.hintString(((BsonString) value).getValue());
				} else {
					throw new IllegalArgumentException(
							"The hint must either be an index name or an index specification document");
				}
			} else if ("limit".equals(optionName)) {
				final int value = option.getNumber(0)
						.intValue();
				// getLimit reads the stored limit option, while value comes from the option being
				// replayed.
				Logger.debug("Overriding limit value. Limit in query: {}, limit in this method: {}", getLimit(), value);
				init.limit(value);
			} else if ("allowDiskUse".equals(optionName)) {
				final boolean value = (Boolean) option.getValue(0, Boolean.class);
				init.allowDiskUse(value);
			} else if ("max".equals(optionName)) {
				final Bson value = (Bson) option.getValue(0, Document.class);
				init.max(value);
			} else if ("maxTimeMS".equals(optionName)) {
				final long value = option.getNumber(0)
						.longValue();
				init.maxTime(value, TimeUnit.MILLISECONDS);
			} else if ("min".equals(optionName)) {
				final Bson value = (Bson) option.getValue(0, Document.class);
				init.min(value);
			} else if ("skip".equals(optionName)) {
				final int value = option.getNumber(0)
						.intValue();
				Logger.debug("Overriding skip value. Skip in query: {}, skip in this method: {}", getSkip(), value);
				init.skip(value);
			} else if ("snapshot".equals(optionName)) {
				Logger.warn("Deprecated method call: " + optionName);
			} else if ("sort".equals(optionName)) {
				final Document value = (Document) option.getValue(0, Document.class);
				Logger.debug("Overriding sort value. Sort in query: {}, sort in this method: {}", getSort(), value);
				init.sort(value);
			} else if ("noCursorTimeout".equals(optionName)) {
				final boolean value = (Boolean) option.getValue(0, Boolean.class);
				init.noCursorTimeout(value);
			} else if ("allowPartialResults".equals(optionName)) {
				final boolean value = (Boolean) option.getValue(0, Boolean.class);
				init.partial(value);
			} else if ("collation".equals(optionName)) {
				// A collation Document that fails to parse is skipped without an error, and an
				// argument of any other type is ignored.
				final Object collationObject = option.get(0);
				if (collationObject instanceof Document) {
					try {
						final Collation collation = MongoUtils.parseCollation((Document) collationObject);
						init.collation(collation);
					} catch (CollationParseException e) {
					}
				} else if (collationObject instanceof Collation) {
					init.collation((Collation) collationObject);
				}
			} else if ("returnKey".equals(optionName)) {
				final boolean value = (Boolean) option.getValue(0, Boolean.class);
				init.returnKey(value);
			} else if ("showRecordId".equals(optionName)) {
				final boolean value = (Boolean) option.getValue(0, Boolean.class);
				init.showRecordId(value);
			} else {
				throw new IllegalArgumentException("Invalid cursor method '" + optionName + "'.");
			}

		});

		// Applied after the replay, so paging overrides any skip set above. For example, skip 10
		// with offset 20 skips 30 documents.
		if (offset > 0) {
			init.skip(getSkip() + offset);
		}
		if (getLimit() > 0) {
			// A zero limit means no limit, so it is left alone. Once the offset reaches the limit,
			// a filter that matches nothing is used instead.
			if (offset >= getLimit()) {
				init.filter(new Document("_id", new Document("$in", Collections.emptyList())));
			} else {
				// For example, limit 50 with offset 20 leaves 30 documents to return past the
				// shifted skip.
				init.limit(getLimit() - offset);
			}
		}

		// The iterable is stored only once every option has been applied.
		setIterable(init);

	}

	@Override
	public long count(final long maxTimeMs) throws MongoExecutionTimeoutException {
		// Counts with the stored limit, skip and collation plus the caller's time limit; offset
		// and the other modifiers are not used.
		CountOptions countOptions = new CountOptions().limit(getLimit())
				.skip(getSkip())
				.collation(getCollation())
				.maxTime(maxTimeMs, TimeUnit.MILLISECONDS);

		// A missing filter is counted as an empty filter, which matches the whole collection.
		return getMongoCollection().countDocuments(MongoUtils.nullToEmpty(getFilter()), countOptions);
	}

	@Override
	public ExplainResult explain(ExplainOptions options) {
		Document command = buildExplainCommand(options);
		MongoDatabase db = getMongoDatabase();
		// Runs the explain command on the query's database.
		Document result = db.runCommand(command);

		// A failed command is only logged; its result document is still passed on to
		// ExplainResult.
		if (!CommandResults.isOk(result)) {
			Logger.warn("Failed to retrieve explain result for aggregation pipeline");
		}

		return ExplainResult.fromCommandResult(result, getConnection().getSettings());
	}

	/**
	 * Wraps a find command in an explain command. Filter, skip and limit are always present, while
	 * projection, sort, collation and hint appear only when set. Offset and the other modifiers
	 * are left out, and a null collection throws NullPointerException.
	 */
	private Document buildExplainCommand(ExplainOptions options) {
		// A query with no filter uses an empty filter.
		Document commandDto = new Document("find", Objects.requireNonNull(getCollection())).append("filter",
				MongoUtils.nullToEmpty(getFilter()))
				.append("skip", getSkip())
				.append("limit", getLimit());
		if (getProjection() != null) {
			commandDto.append("projection", getProjection());
		}
		if (getSort() != null) {
			commandDto.append("sort", getSort());
		}
		if (getCollation() != null) {
			commandDto.append("collation", getCollation()
					.asDocument());
		}
		getHint().ifPresent(value -> {
			commandDto.append("hint", value);
		});

		// For example, a bare query on collection c becomes {explain: {find: "c", filter: {},
		// skip: 0, limit: 0}, verbosity: the options' value}.
		Document explainDto = new Document("explain", commandDto).append("verbosity", options.getVerbosity());

		return explainDto;
	}

	/**
	 * Because validate runs after each add, remove or replace, any change that leaves a non-find
	 * option in slot 0 throws a RuntimeException.
	 */
	@Override
	protected boolean isValid() {
		// With no options the query is the implied find().
		return super.isValid() && (hasNoOptions() || getCommandOption().isFind());
	}

	@Override
	public String toString() {
		// An empty option list would show nothing after the collection, so "find()" is appended in
		// that case.
		return super.toString() + (hasNoOptions() ? "find()" : "");
	}

	/**
	 * clone(), copy() and copyAsBase() all end here, so each copy gets its own key set.
	 */
	protected FindQuery copyQuery() throws CloneNotSupportedException {
		FindQuery clone = (FindQuery) super.copyAsBase();
		// A non-null key set is copied into a new HashSet.
		clone.projectionKeys = projectionKeys == null ? null : (Set) new HashSet(projectionKeys);
		return clone;
	}

	@Override
	public String getFilterJson() {
		final QueryOption option = getCommandOption();
		// Gives "{}" when there is no option or the find option has no arguments; otherwise gives
		// the JSON of its filter.
		return option == null ? "{}"
				: option.size() == 0 ? "{}" : MongoUtils.toJson((Document) option.getValue(0, Document.class));
	}

	@Override
	protected QueryBase copyAsBase() throws CloneNotSupportedException {
		// Lets callers working through QueryBase reach copyQuery. copyQuery calls the QueryBase
		// version directly, so there is no loop.
		return copyQuery();
	}

	@Override
	protected CollectionQuery copy() throws CloneNotSupportedException {
		return copyQuery();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copyQuery();
	}

}
