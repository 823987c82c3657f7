package t3.utils.mongo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.eldanex.gui.aggregation.operators.AggregationStage;
import t3.utils.CompletionEntry;
import t3.utils.DocUrls;
import t3.utils.ServerEdition;
import t3.utils.connman.version.ServerVersion;
import t3.utils.docs.model.ElementType;

// Static completion lists for the shell and its functions, and the helpers that build their documentation documents.
public class MongoShellHelp {
    /**
     * Produces a document with a null link and exactly one DESCRIPTION element.
     */
    private static Document buildDescription(String description) {
        return docs(null, ElementType.DESCRIPTION, description);
    }

    // Arguments: the link, then pairs of element type and element value.
    private static Document docs(Object... descriptorArgs) {
        // The first argument may be null, as buildDescription passes, but anything other than a
        // String or null throws ClassCastException.
        String link = (String) descriptorArgs[0];
        List elems = new ArrayList();

        // Trailing arguments must come in type/value pairs: an odd count makes the read at i + 1
        // run past the array and throw ArrayIndexOutOfBoundsException.
        for(int i = 1; i < descriptorArgs.length; i += 2) {
            ElementType typ = (ElementType)descriptorArgs[i];
            String val = (String)descriptorArgs[i + 1];
            // Stores the type by its toString name, so renaming an ElementType constant changes
            // the stored text.
            Document elem = (new Document()).append("type", typ.toString()).append("value", val);
            elems.add(elem);
        }

        // Elements keep the order in which their pairs were passed.
        Document d = (new Document()).append("link", link).append("elements", elems);
        return d;
    }

    private static CompletionEntry stageEntry(AggregationStage stage) {
        return new CompletionEntry(stage.getOperatorName(), "operator", buildDescription(stage.getDefinition()));
    }


    /**
     * Both lists are built once when the class loads and cannot be changed afterwards.
     */
    public static final ImmutableList shellCompletions;

    public static final ImmutableList functionCompletions;

    static {
        shellCompletions = ImmutableList.of(
            new CompletionEntry("help", "shell-helper", ""),
            new CompletionEntry("show ", "shell-helper", ""),
            new CompletionEntry("it", "shell-helper", ""),
            new CompletionEntry("exit", "shell-helper", ""),
            new CompletionEntry("help admin", "shell-helper", ""),
            new CompletionEntry("help connect", "shell-helper", ""),
            new CompletionEntry("help keys", "shell-helper", ""),
            new CompletionEntry("help misc", "shell-helper", ""),
            new CompletionEntry("help mr", "shell-helper", ""),
            new CompletionEntry("show databases", "shell-helper", ""),
            new CompletionEntry("show dbs", "shell-helper", ""),
            new CompletionEntry("show collections", "shell-helper", ""),
            new CompletionEntry("show users", "shell-helper", "").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show profile", "shell-helper", "").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show logs", "shell-helper", "").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show log", "shell-helper", "").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("show roles", "shell-helper", ""),
            new CompletionEntry("use <database-name>", "shell-helper", "")
        );

        // The empty array after the twelfth entry fills the varargs tail of ImmutableList.of and
        // adds no element.
        functionCompletions = ImmutableList.of(
            new CompletionEntry("ObjectId", "function", "ObjectId(text?)"),
            new CompletionEntry("BinData", "function", "BinData(type, base64)"),
            new CompletionEntry("Date", "function", "Date(text?)"),
            new CompletionEntry("DBRef", "function", "DBRef(ref, id, db?)"),
            new CompletionEntry("Code", "function", "Code(script?)"),
            new CompletionEntry("NumberInt", "function", "NumberInt(number?)"),
            new CompletionEntry("NumberLong", "function", "NumberLong(number?)"),
            new CompletionEntry("NumberDecimal", "function", "NumberDecimal(number?)").versions(ServerVersion.of(3, 4, 0), null),
            new CompletionEntry("Timestamp", "function", "Timestamp(time?, offset?)"),
            new CompletionEntry("MinKey", "function", "MinKey()"),
            new CompletionEntry("MaxKey", "function", "MaxKey()"),

            new CompletionEntry("convertShardKeyToHashed", "function", "convertShardKeyToHashed()").versions(ServerVersion.of(4, 0, 0), ServerVersion.of(1, 6, 1)),
            new CompletionEntry[0]
        );
    }

	// sinceVersion: first server version that supports the entry; untilVersion: last version where it applies
	public static final ImmutableList
			OPERATORS = ImmutableList.of(
		new CompletionEntry("$eq", "operator", buildDescription("Matches values that are equal to a specified value.")).addContext("find-query-operator"),
		new CompletionEntry("$gt", "operator", buildDescription("Matches values that are greater than a specified value.")).addContext("find-query-operator"),
		new CompletionEntry("$gte", "operator", buildDescription("Matches values that are greater than or equal to a specified value.")).addContext("find-query-operator"),
		new CompletionEntry("$in", "operator", buildDescription("Matches any of the values specified in an array.")).addContext("find-query-operator"),
		new CompletionEntry("$lt", "operator", buildDescription("Matches values that are less than a specified value.")).addContext("find-query-operator"),
		new CompletionEntry("$lte", "operator", buildDescription("Matches values that are less than or equal to a specified value.")).addContext("find-query-operator"),
		new CompletionEntry("$ne", "operator", buildDescription("Matches all values that are not equal to a specified value.")).addContext("find-query-operator"),
		new CompletionEntry("$nin", "operator", buildDescription("Matches none of the values specified in an array.")).addContext("find-query-operator"),

		new CompletionEntry("$and", "operator", buildDescription("Joins query clauses with a logical AND returns all documents that match the conditions of both clauses.")).addContext("find-query-operator"),
		new CompletionEntry("$not", "operator", buildDescription("Inverts the effect of a query expression and returns documents that do not match the query expression.")).addContext("find-query-operator"),
		new CompletionEntry("$nor", "operator", buildDescription("Joins query clauses with a logical NOR returns all documents that fail to match both clauses.")).addContext("find-query-operator"),
		new CompletionEntry("$or", "operator", buildDescription("Joins query clauses with a logical OR returns all documents that match the conditions of either clause.")).addContext("find-query-operator"),

		new CompletionEntry("$exists", "operator", buildDescription("Matches documents that have the specified field.")).addContext("find-query-operator"),
		new CompletionEntry("$type", "operator", buildDescription("Selects documents if a field is of the specified type.")).addContext("find-query-operator"),

		new CompletionEntry("$expr", "operator", buildDescription("Allows use of aggregation expressions within the query language.")).addContext("find-query-operator"),
		new CompletionEntry("$jsonSchema", "operator", buildDescription("Validate documents against the given JSON Schema.")).sinceVersion(ServerVersion.of(3,6,0)).addContext("find-query-operator"),
		new CompletionEntry("$mod", "operator", buildDescription("Performs a modulo operation on the value of a field and selects documents with a specified result.")).addContext("find-query-operator"),
		new CompletionEntry("$regex", "operator", buildDescription("Selects documents where values match a specified regular expression.")).addContext("find-query-operator"),
		new CompletionEntry("$text", "operator", buildDescription("Performs text search.")).addContext("find-query-operator"),
		new CompletionEntry("$where", "operator", buildDescription("Matches documents that satisfy a JavaScript expression.")).addContext("find-query-operator"),

		new CompletionEntry("$search", "operator", buildDescription("A string of terms that MongoDB parses and uses to query the text index.")),
		new CompletionEntry("$language", "operator", buildDescription("The language that determines the list of stop words for the search and the rules for the stemmer and tokenizer.")),
		new CompletionEntry("$diacriticSensitive", "operator", buildDescription("A boolean flag to enable or disable diacritic sensitive search against version 3 text indexes.")),
		new CompletionEntry("$caseSensitive", "operator", buildDescription("A boolean flag to enable or disable case sensitive search.")),

		new CompletionEntry("$geoIntersects", "operator", buildDescription("Selects geometries that intersect with a GeoJSON geometry. The 2dsphere index supports $geoIntersects.")),
		new CompletionEntry("$geoWithin", "operator", buildDescription("Selects geometries within a bounding GeoJSON geometry. The 2dsphere and 2d indexes support $geoWithin.")),
		new CompletionEntry("$near", "operator", buildDescription("Returns geospatial objects in proximity to a point. Requires a geospatial index. The 2dsphere and 2d indexes support $near.")),
		new CompletionEntry("$nearSphere", "operator", buildDescription("Returns geospatial objects in proximity to a point on a sphere. Requires a geospatial index. The 2dsphere and 2d indexes support $nearSphere.")),

		new CompletionEntry("$all", "operator", buildDescription("Matches arrays that contain all elements specified in the query.")).addContext("find-query-operator").addContext("projection-query-operator"),
		new CompletionEntry("$elemMatch", "operator", buildDescription("Selects documents if element in the array field matches all the specified $elemMatch conditions.")).addContext("find-query-operator"),
		new CompletionEntry("$size", "operator", buildDescription("Selects documents if the array field is a specified size.")).addContext("find-query-operator"),

		new CompletionEntry("$bitsAllClear", "operator", buildDescription("Matches numeric or binary values in which a set of bit positions all have a value of 0.")),
		new CompletionEntry("$bitsAllSet", "operator", buildDescription("Matches numeric or binary values in which a set of bit positions all have a value of 1.")),
		new CompletionEntry("$bitsAnyClear", "operator", buildDescription("Matches numeric or binary values in which any bit from a set of bit positions has a value of 0.")),
		new CompletionEntry("$bitsAnySet", "operator", buildDescription("Matches numeric or binary values in which any bit from a set of bit positions has a value of 1.")),

		new CompletionEntry("$", "operator", buildDescription("Acts as a placeholder to update or project the first element that matches the query condition.")).addContext("projection-query-operator"),
		new CompletionEntry("$elemMatch", "operator", buildDescription("Projects the first element in an array that matches the specified $elemMatch condition.")).addContext("projection-query-operator"),
		new CompletionEntry("$meta", "operator", buildDescription("Projects the document's score assigned during $text operation.")).addContext("projection-query-operator"),
		new CompletionEntry("$slice", "operator", buildDescription("Limits the number of elements projected from an array. Supports skip and limit slices.")).addContext("projection-query-operator"),

		new CompletionEntry("$comment", "operator", buildDescription("Adds a comment to a query predicate.")),

		new CompletionEntry("$rand", "operator", buildDescription("Generates a random float between 0 and 1.")).sinceVersion(ServerVersion.of(5,0,0)),

		new CompletionEntry("$currentDate", "operator", buildDescription("Sets the value of a field to current date, either as a Date or a Timestamp.")),
		new CompletionEntry("$inc", "operator", buildDescription("Increments the value of the field by the specified amount.")),
		new CompletionEntry("$min", "operator", buildDescription("Only updates the field if the specified value is less than the existing field value.")),
		new CompletionEntry("$max", "operator", buildDescription("Only updates the field if the specified value is greater than the existing field value.")),
		new CompletionEntry("$mul", "operator", buildDescription("Multiplies the value of the field by the specified amount.")),
		new CompletionEntry("$rename", "operator", buildDescription("Renames a field.")),
		new CompletionEntry("$set", "operator", buildDescription("Sets the value of a field in a document.")),
		new CompletionEntry("$setOnInsert", "operator", buildDescription("Sets the value of a field if an update results in an insert of a document. Has no effect on update operations that modify existing documents.")),
		new CompletionEntry("$unset", "operator", buildDescription("Removes the specified field from a document.")),

		new CompletionEntry("$[]", "operator", buildDescription("Acts as a placeholder to update all elements in an array for the documents that match the query condition.")).sinceVersion(ServerVersion.of(3,6,0)),
		new CompletionEntry("$[<identifier>]", "operator", buildDescription("Acts as a placeholder to update all elements that match the arrayFilters condition for the documents that match the query condition.")).sinceVersion(ServerVersion.of(3,6,0)),

		new CompletionEntry("$addToSet", "operator", buildDescription("Adds elements to an array only if they do not already exist in the set.")),
		new CompletionEntry("$pop", "operator", buildDescription("Removes the first or last item of an array.")),
		new CompletionEntry("$pull", "operator", buildDescription("Removes all array elements that match a specified query.")),
		new CompletionEntry("$push", "operator", buildDescription("Adds an item to an array.")),
		new CompletionEntry("$pullAll", "operator", buildDescription("Removes all matching values from an array.")),
		new CompletionEntry("$sortArray", "operator", buildDescription("Sorts an array based on its elements. The sort order is user specified.")).sinceVersion(ServerVersion.of(5,2,0)),

		new CompletionEntry("$each", "operator", buildDescription("Modifies the $push and $addToSet operators to append multiple items for array updates.")),
		new CompletionEntry("$position", "operator", buildDescription("Modifies the $push operator to specify the position in the array to add elements.")),
		new CompletionEntry("$slice", "operator", buildDescription("Modifies the $push operator to limit the size of updated arrays.")),
		new CompletionEntry("$sort", "operator", buildDescription("Modifies the $push operator to reorder documents stored in an array.")),

		new CompletionEntry("$bit", "operator", buildDescription("Performs bitwise AND, OR, and XOR updates of integer values.")),

		new CompletionEntry("$isolated", "operator", buildDescription("Prevents a write operation that affects multiple documents from yielding to other reads or writes once the first document is written.")),

		stageEntry(AggregationStage.ADDFIELDS),
		stageEntry(AggregationStage.BUCKET),
		stageEntry(AggregationStage.BUCKETAUTO),
		stageEntry(AggregationStage.COLLSTATS),
		stageEntry(AggregationStage.COUNT),
		stageEntry(AggregationStage.CURRENTOP),
		stageEntry(AggregationStage.DENSIFY),
		stageEntry(AggregationStage.DOCUMENTS),
		stageEntry(AggregationStage.FACET),
		stageEntry(AggregationStage.FILL),
		stageEntry(AggregationStage.GEONEAR),
		stageEntry(AggregationStage.GRAPHLOOKUP),
		stageEntry(AggregationStage.GROUP),
		stageEntry(AggregationStage.INDEXSTATS),
		stageEntry(AggregationStage.LIMIT),
		stageEntry(AggregationStage.LISTLOCALSESSIONS),
		stageEntry(AggregationStage.LISTSAMPLEDQUERIES),
		stageEntry(AggregationStage.LISTSEARCHINDEXES),
		stageEntry(AggregationStage.LISTSESSIONS),
		stageEntry(AggregationStage.LOOKUP),
		stageEntry(AggregationStage.MATCH),
		stageEntry(AggregationStage.MERGE),
		stageEntry(AggregationStage.OUT),
		stageEntry(AggregationStage.PLANCACHESTATS),
		stageEntry(AggregationStage.PROJECT),
		stageEntry(AggregationStage.REDACT),
		stageEntry(AggregationStage.REPLACEROOT),
		stageEntry(AggregationStage.REPLACEWITH),
		stageEntry(AggregationStage.SAMPLE),
		stageEntry(AggregationStage.SEARCH),
		stageEntry(AggregationStage.SET),
		stageEntry(AggregationStage.SETWINDOWFIELDS),
		stageEntry(AggregationStage.SKIP),
		stageEntry(AggregationStage.SORT),
		stageEntry(AggregationStage.SORTBYCOUNT),
		stageEntry(AggregationStage.UNIONWITH),
		stageEntry(AggregationStage.UNSET),
		stageEntry(AggregationStage.UNWIND),

		new CompletionEntry("$abs", "operator", buildDescription("Returns the absolute value of a number.")),
		new CompletionEntry("$add", "operator", buildDescription("Adds numbers to return the sum, or adds numbers and a date to return a new date. If adding numbers and a date, treats the numbers as milliseconds. Accepts any number of argument expressions, but at most, one expression can resolve to a date.")),
		new CompletionEntry("$ceil", "operator", buildDescription("Returns the smallest integer greater than or equal to the specified number.")),
		new CompletionEntry("$divide", "operator", buildDescription("Returns the result of dividing the first number by the second. Accepts two argument expressions.")),
		new CompletionEntry("$exp", "operator", buildDescription("Raises e to the specified exponent.")),
		new CompletionEntry("$floor", "operator", buildDescription("Returns the largest integer less than or equal to the specified number.")),
		new CompletionEntry("$ln", "operator", buildDescription("Calculates the natural log of a number.")),
		new CompletionEntry("$log", "operator", buildDescription("Calculates the log of a number in the specified base.")),
		new CompletionEntry("$log10", "operator", buildDescription("Calculates the log base 10 of a number.")),
		new CompletionEntry("$mod", "operator", buildDescription("Returns the remainder of the first number divided by the second. Accepts two argument expressions.")),
		new CompletionEntry("$multiply", "operator", buildDescription("Multiplies numbers to return the product. Accepts any number of argument expressions.")),
		new CompletionEntry("$pow", "operator", buildDescription("Raises a number to the specified exponent.")),
		new CompletionEntry("$round", "operator", buildDescription("Rounds a number to a whole integer or to a specified decimal place.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$sqrt", "operator", buildDescription("Calculates the square root.")),
		new CompletionEntry("$subtract", "operator", buildDescription("Returns the result of subtracting the second value from the first. If the two values are numbers, return the difference. If the two values are dates, return the difference in milliseconds. If the two values are a date and a number in milliseconds, return the resulting date. Accepts two argument expressions. If the two values are a date and a number, specify the date argument first as it is not meaningful to subtract a date from a number.")),
		new CompletionEntry("$trunc", "operator", buildDescription("Truncates a number to a whole integer or to a specified decimal place.")),

		new CompletionEntry("$arrayElemAt", "operator", buildDescription("Returns the element at the specified array index.")),
		new CompletionEntry("$arrayToObject", "operator", buildDescription("Converts an array of key value pairs to a document.")).sinceVersion(ServerVersion.of(3,4,4)),
		new CompletionEntry("$concatArrays", "operator", buildDescription("Concatenates arrays to return the concatenated array.")),
		new CompletionEntry("$filter", "operator", buildDescription("Selects a subset of the array to return an array with only the elements that match the filter condition.")),
		new CompletionEntry("$first", "operator", buildDescription("Returns the first array element.")),
		new CompletionEntry("$in", "operator", buildDescription("Returns a boolean indicating whether a specified value is in an array.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$indexOfArray", "operator", buildDescription("Searches an array for an occurrence of a specified value and returns the array index of the first occurrence. If the substring is not found, returns -1.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$isArray", "operator", buildDescription("Determines if the operand is an array. Returns a boolean.")),
		new CompletionEntry("$last", "operator", buildDescription("Returns the last array element.")),
		new CompletionEntry("$map", "operator", buildDescription("Applies a subexpression to each element of an array and returns the array of resulting values in order. Accepts named parameters.")),
		new CompletionEntry("$range", "operator", buildDescription("Outputs an array containing a sequence of integers according to user-defined inputs.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$reduce", "operator", buildDescription("Applies an expression to each element in an array and combines them into a single value.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$reverseArray", "operator", buildDescription("Returns an array with the elements in reverse order.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$size", "operator", buildDescription("Returns the number of elements in the array. Accepts a single expression as argument.")),
		new CompletionEntry("$slice", "operator", buildDescription("Returns a subset of an array.")),
		new CompletionEntry("$zip", "operator", buildDescription("Merge two arrays together.")).sinceVersion(ServerVersion.of(3,4,0)),

		new CompletionEntry("$and", "operator", buildDescription("Returns true only when all its expressions evaluate to true. Accepts any number of argument expressions.")),
		new CompletionEntry("$not", "operator", buildDescription("Returns the boolean value that is the opposite of its argument expression. Accepts a single argument expression.")),
		new CompletionEntry("$or", "operator", buildDescription("Returns true when any of its expressions evaluates to true. Accepts any number of argument expressions.")),

		new CompletionEntry("$cmp", "operator", buildDescription("Returns 0 if the two values are equivalent, 1 if the first value is greater than the second, and -1 if the first value is less than the second.")),
		new CompletionEntry("$eq", "operator", buildDescription("Returns true if the values are equivalent.")),
		new CompletionEntry("$gt", "operator", buildDescription("Returns true if the first value is greater than the second.")),
		new CompletionEntry("$gte", "operator", buildDescription("Returns true if the first value is greater than or equal to the second.")),
		new CompletionEntry("$lt", "operator", buildDescription("Returns true if the first value is less than the second.")),
		new CompletionEntry("$lte", "operator", buildDescription("Returns true if the first value is less than or equal to the second.")),
		new CompletionEntry("$ne", "operator", buildDescription("Returns true if the values are not equivalent.")),

		new CompletionEntry("$cond", "operator", buildDescription("A ternary operator that evaluates one expression, and depending on the result, returns the value of one of the other two expressions. Accepts either three expressions in an ordered list or three named parameters.")),
		new CompletionEntry("$ifNull", "operator", buildDescription("Returns either the non-null result of the first expression or the result of the second expression if the first expression results in a null result. Null result encompasses instances of undefined values or missing fields. Accepts two expressions as arguments. The result of the second expression can be null.")).untilVersion(ServerVersion.of(5,0,0)),
		
		new CompletionEntry("$ifNull", "operator",
			buildDescription("Evaluates input expressions for null values and returns:\n\n"
			+ "* The first non-null input expression value found.\n"
			+ "* Or a replacement expression value if all input expressions evaluate to null. \n\n"
			+ "Null result encompasses instances of undefined values or missing fields. Accepts multiple input expressions as arguments before a replacement expression.")).sinceVersion(ServerVersion.of(5, 0, 0)),
		new CompletionEntry("$switch", "operator",
			buildDescription("Evaluates a series of case expressions. When it finds an expression which evaluates to true, "
			+ "$switch executes a specified expression and breaks out of the control flow.")).sinceVersion(ServerVersion.of(3, 4, 0)),

		new CompletionEntry("$function", "operator", buildDescription("Defines a custom function.")).sinceVersion(ServerVersion.of(4,4,0)),

		new CompletionEntry("$binarySize", "operator", buildDescription("Returns the size of a given string or binary data value's content in bytes.")).sinceVersion(ServerVersion.of(4,4,0)),
		new CompletionEntry("$bsonSize", "operator", buildDescription("Returns the size in bytes of a given document (i.e. bsontype Object) when encoded as BSON.")).sinceVersion(ServerVersion.of(4,4,0)),

		new CompletionEntry("$dateAdd", "operator", buildDescription("Adds a number of time units to a date object.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$dateDiff", "operator", buildDescription("Returns the difference between two dates.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$dateFromParts", "operator", buildDescription("Constructs a BSON Date object given the date's constituent parts.")).sinceVersion(ServerVersion.of(3,6,0)),
		new CompletionEntry("$dateFromString", "operator", buildDescription("Converts a date/time string to a date object.")).sinceVersion(ServerVersion.of(3,6,0)),
		new CompletionEntry("$dateSubtract", "operator", buildDescription("Subtracts a number of time units from a date object.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$dateToParts", "operator", buildDescription("Returns a document containing the constituent parts of a date.")).sinceVersion(ServerVersion.of(3,6,0)),
		new CompletionEntry("$dateToString", "operator", buildDescription("Returns the date as a formatted string.")),
		new CompletionEntry("$dateTrunc", "operator", buildDescription("Truncates a date.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$dayOfMonth", "operator", buildDescription("Returns the day of the month for a date as a number between 1 and 31.")),
		new CompletionEntry("$dayOfWeek", "operator", buildDescription("Returns the day of the week for a date as a number between 1 (Sunday) and 7 (Saturday).")),
		new CompletionEntry("$dayOfYear", "operator", buildDescription("Returns the day of the year for a date as a number between 1 and 366 (leap year).")),
		new CompletionEntry("$hour", "operator", buildDescription("Returns the hour for a date as a number between 0 and 23.")),
		new CompletionEntry("$isoDayOfWeek", "operator", buildDescription("Returns the weekday number in ISO 8601 format, ranging from 1 (for Monday) to 7 (for Sunday).")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$isoWeek", "operator", buildDescription("Returns the week number in ISO 8601 format, ranging from 1 to 53. Week numbers start at 1 with the week (Monday through Sunday) that contains the year's first Thursday.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$isoWeekYear", "operator", buildDescription("Returns the year number in ISO 8601 format. The year starts with the Monday of week 1 (ISO 8601) and ends with the Sunday of the last week (ISO 8601).")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$millisecond", "operator", buildDescription("Returns the milliseconds of a date as a number between 0 and 999.")),
		new CompletionEntry("$minute", "operator", buildDescription("Returns the minute for a date as a number between 0 and 59.")),
		new CompletionEntry("$month", "operator", buildDescription("Returns the month for a date as a number between 1 (January) and 12 (December).")),
		new CompletionEntry("$second", "operator", buildDescription("Returns the seconds for a date as a number between 0 and 60 (leap seconds).")),
		new CompletionEntry("$toDate", "operator", buildDescription("Converts value to a Date.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$week", "operator", buildDescription("Returns the week number for a date as a number between 0 (the partial week that precedes the first Sunday of the year) and 53 (leap year).")),
		new CompletionEntry("$year", "operator", buildDescription("Returns the year for a date as a number (e.g. 2014).")),

		new CompletionEntry("$literal", "operator", buildDescription("Returns a value without parsing. Use for values that the aggregation pipeline may interpret as an expression.")),
		new CompletionEntry("$getField", "operator", buildDescription("Returns the value of a specified field from a document. You can use $getField to retrieve the value of fields with names that contain periods (.) or start with dollar signs ($).")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$sampleRate", "operator", buildDescription("Randomly select documents at a given rate. Although the exact number of documents selected varies on each run, the quantity chosen approximates the sample rate expressed as a percentage of the total number of documents.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$objectToArray", "operator", buildDescription("Converts a document to an array of documents representing key-value pairs.")).sinceVersion(ServerVersion.of(3,4,4)),
		new CompletionEntry("$setField", "operator", buildDescription("Adds, updates, or removes a specified field in a document. You can use $setField to add, update, or remove fields with names that contain periods (.) or start with dollar signs ($).")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$unsetField", "operator", buildDescription("Removes a specified field from a document. An alias for $setField to remove fields with names that contain periods (.) or that start with dollar signs ($).")).sinceVersion(ServerVersion.of(5,0,0)),

		new CompletionEntry("$allElementsTrue", "operator", buildDescription("Returns true if no element of a set evaluates to false, otherwise, returns false. Accepts a single argument expression.")),
		new CompletionEntry("$anyElementTrue", "operator", buildDescription("Returns true if any elements of a set evaluate to true; otherwise, returns false. Accepts a single argument expression.")),
		new CompletionEntry("$setDifference", "operator", buildDescription("Returns a set with elements that appear in the first set but not in the second set; i.e. performs a relative complement of the second set relative to the first. Accepts exactly two argument expressions.")),
		new CompletionEntry("$setEquals", "operator", buildDescription("Returns true if the input sets have the same distinct elements. Accepts two or more argument expressions.")),
		new CompletionEntry("$setIntersection", "operator", buildDescription("Returns a set with elements that appear in all of the input sets. Accepts any number of argument expressions.")),
		new CompletionEntry("$setIsSubset", "operator", buildDescription("Returns true if all elements of the first set appear in the second set, including when the first set equals the second set; i.e. not a strict subset. Accepts exactly two argument expressions.")),
		new CompletionEntry("$setUnion", "operator", buildDescription("Returns a set with elements that appear in any of the input sets.")),
		new CompletionEntry("$tsIncrement", "operator", buildDescription("Returns the incrementing ordinal from a timestamp as a long.")).sinceVersion(ServerVersion.of(5,1,0)),
		new CompletionEntry("$tsSecond", "operator", buildDescription("Returns the seconds from a timestamp as a long.")).sinceVersion(ServerVersion.of(5,1,0)),

		new CompletionEntry("$concat", "operator", buildDescription("Concatenates any number of strings.")),
		new CompletionEntry("$indexOfBytes", "operator", buildDescription("Searches a string for an occurrence of a substring and returns the UTF-8 byte index of the first occurrence. If the substring is not found, returns -1.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$indexOfCP", "operator", buildDescription("Searches a string for an occurrence of a substring and returns the UTF-8 code point index of the first occurrence. If the substring is not found, returns -1.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$ltrim", "operator", buildDescription("Removes whitespace or the specified characters from the beginning of a string.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$regexFind", "operator", buildDescription("Applies a regular expression (regex) to a string and returns information on the first matched substring.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$regexFindAll", "operator", buildDescription("Applies a regular expression (regex) to a string and returns information on the all matched substrings.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$regexMatch", "operator", buildDescription("Applies a regular expression (regex) to a string and returns a boolean that indicates if a match is found or not.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$replaceOne", "operator", buildDescription("Replaces the first instance of a matched string in a given input.")).sinceVersion(ServerVersion.of(4,4,0)),
		new CompletionEntry("$replaceAll", "operator", buildDescription("Replaces all instances of a matched string in a given input.")).sinceVersion(ServerVersion.of(4,4,0)),
		new CompletionEntry("$rtrim", "operator", buildDescription("Removes whitespace or the specified characters from the end of a string.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$split", "operator", buildDescription("Splits a string into substrings based on a delimiter. Returns an array of substrings. If the delimiter is not found within the string, returns an array containing the original string.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$strLenBytes", "operator", buildDescription("Returns the number of UTF-8 encoded bytes in a string.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$strLenCP", "operator", buildDescription("Returns the number of UTF-8 code points in a string.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$strcasecmp", "operator", buildDescription("Performs case-insensitive string comparison and returns: 0 if two strings are equivalent, 1 if the first string is greater than the second, and -1 if the first string is less than the second.")),
		new CompletionEntry("$substr", "operator", buildDescription("Deprecated. Use $substrBytes or $substrCP.")),
		new CompletionEntry("$substrBytes", "operator", buildDescription("Returns the substring of a string. Starts with the character at the specified UTF-8 byte index (zero-based) in the string and continues for the specified number of bytes.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$substrCP", "operator", buildDescription("Returns the substring of a string. Starts with the character at the specified UTF-8 code point (CP) index (zero-based) in the string and continues for the number of code points specified.")).sinceVersion(ServerVersion.of(3,4,0)),
		new CompletionEntry("$toLower", "operator", buildDescription("Converts a string to lowercase. Accepts a single argument expression.")),
		new CompletionEntry("$toString", "operator", buildDescription("Converts value to a string.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$trim", "operator", buildDescription("Removes whitespace or the specified characters from the beginning and end of a string.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$toUpper", "operator", buildDescription("Converts a string to uppercase. Accepts a single argument expression.")),

		new CompletionEntry("$meta", "operator", buildDescription("Access available per-document metadata related to the aggregation operation.")),

		new CompletionEntry("$sin", "operator", buildDescription("Returns the sine of a value that is measured in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$cos", "operator", buildDescription("Returns the cosine of a value that is measured in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$tan", "operator", buildDescription("Returns the tangent of a value that is measured in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$asin", "operator", buildDescription("Returns the inverse sin (arc sine) of a value in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$acos", "operator", buildDescription("Returns the inverse cosine (arc cosine) of a value in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$atan", "operator", buildDescription("Returns the inverse tangent (arc tangent) of a value in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$atan2", "operator", buildDescription("Returns the inverse tangent (arc tangent) of y / x in radians, where y and x are the first and second values passed to the expression respectively.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$asinh", "operator", buildDescription("Returns the inverse hyperbolic sine (hyperbolic arc sine) of a value in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$acosh", "operator", buildDescription("Returns the inverse hyperbolic cosine (hyperbolic arc cosine) of a value in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$atanh", "operator", buildDescription("Returns the inverse hyperbolic tangent (hyperbolic arc tangent) of a value in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$sinh", "operator", buildDescription("Returns the hyperbolic sine of a value that is measured in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$cosh", "operator", buildDescription("Returns the hyperbolic cosine of a value that is measured in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$tanh", "operator", buildDescription("Returns the hyperbolic tangent of a value that is measured in radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$degreesToRadians", "operator", buildDescription("Converts a value from degrees to radians.")).sinceVersion(ServerVersion.of(4,2,0)),
		new CompletionEntry("$radiansToDegrees", "operator", buildDescription("Converts a value from radians to degrees.")).sinceVersion(ServerVersion.of(4,2,0)),

		new CompletionEntry("$convert", "operator", buildDescription("Converts a value to a specified type.")).sinceVersion(ServerVersion.of(4,0,0)),

		new CompletionEntry("$isNumber", "operator", buildDescription("Returns boolean true if the specified expression resolves to an integer, decimal, double, or long.\n" +
			"Returns boolean false if the expression resolves to any other BSON type, null, or a missing field.")).sinceVersion(ServerVersion.of(4,4,0)),

		new CompletionEntry("$toBool", "operator", buildDescription("Converts value to a boolean.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$toDecimal", "operator", buildDescription("Converts value to a Decimal128.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$toDouble", "operator", buildDescription("Converts value to a double.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$toInt", "operator", buildDescription("Converts value to an integer.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$toLong", "operator", buildDescription("Converts value to a long.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$toObjectId", "operator", buildDescription("Converts value to an ObjectId.")).sinceVersion(ServerVersion.of(4,0,0)),
		new CompletionEntry("$type", "operator", buildDescription("Returns a string that specifies the BSON type of the argument.")).sinceVersion(ServerVersion.of(3,4,0)),

		new CompletionEntry("$accumulator", "operator", buildDescription("Returns the result of a user-defined accumulator function.")).sinceVersion(ServerVersion.of(4,4,0)),
		new CompletionEntry("$addToSet", "operator", buildDescription("Returns an array of unique expression values for each group. Order of the array elements is undefined.")),
		new CompletionEntry("$avg", "operator", buildDescription("Returns an average of numerical values. Ignores non-numeric values.")),
		new CompletionEntry("$count", "operator", buildDescription("Returns the number of documents in a group.")),
		new CompletionEntry("$first", "operator", buildDescription("Returns a value from the first document for each group. Order is only defined if the documents are sorted.")).sinceVersion(ServerVersion.of(4,4,0)),
		new CompletionEntry("$last", "operator", buildDescription("Returns a value from the last document for each group. Order is only defined if the documents are sorted.")).sinceVersion(ServerVersion.of(4,4,0)),
		new CompletionEntry("$max", "operator", buildDescription("Returns the highest expression value for each group.")),
		new CompletionEntry("$mergeObjects", "operator", buildDescription("Returns a document created by combining the input documents for each group.")).sinceVersion(ServerVersion.of(3,6,0)),
		new CompletionEntry("$min", "operator", buildDescription("Returns the lowest expression value for each group.")),
		new CompletionEntry("$push", "operator", buildDescription("Returns an array of expression values for documents in each group.")),
		new CompletionEntry("$stdDevPop", "operator", buildDescription("Returns the population standard deviation of the input values.")),
		new CompletionEntry("$stdDevSamp", "operator", buildDescription("Returns the sample standard deviation of the input values.")),
		new CompletionEntry("$sum", "operator", buildDescription("Returns a sum of numerical values. Ignores non-numeric values.")),
		new CompletionEntry("$bottom", "operator", buildDescription("Returns the bottom element within a group according to the specified sort order.")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$bottomN", "operator", buildDescription("Returns an aggregation of the bottom n fields within a group, according to the specified sort order.")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$firstN", "operator", buildDescription("Returns an aggregation of the first n elements within a group. Only meaningful when documents are in a defined order.\n\n\n"
				+"When used as an 'array operator', returns a specified number of elements from the beginning of an array.")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$lastN", "operator", buildDescription("Returns an aggregation of the last n elements within a group. Only meaningful when documents are in a defined order.\n\n\n"+
				"When used as an 'array operator', returns a specified number of elements from the end of an array.")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$maxN", "operator", buildDescription("Returns an aggregation of the n maximum valued elements in a group.\n\n\n" +
				"When used as an 'array operator', returns the n largest values in an array.")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$top", "operator", buildDescription("Returns the top element within a group according to the specified sort order.")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$topN", "operator", buildDescription("Returns an aggregation of the top n fields within a group, according to the specified sort order.")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$median", "operator", buildDescription("Returns an approximation of the median, the 50th percentile, as a scalar value.")).sinceVersion(ServerVersion.of(7,0,0)),
		new CompletionEntry("$percentile", "operator", buildDescription("Returns an array of scalar values that correspond to specified percentile values.")).sinceVersion(ServerVersion.of(7,0,0)),

		new CompletionEntry("$let", "operator", buildDescription("Defines variables for use within the scope of a subexpression and returns the result of the subexpression. Accepts named parameters. Accepts any number of argument expressions.")),

		new CompletionEntry("$covariancePop", "operator", buildDescription("Returns the population covariance of two numeric expressions.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$covarianceSamp", "operator", buildDescription("Returns the sample covariance of two numeric expressions.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$denseRank", "operator", buildDescription("Returns the document position (known as the rank) relative to other documents in the $setWindowFields stage partition. There are no gaps in the ranks. Ties receive the same rank.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$derivative", "operator", buildDescription("Returns the average rate of change within the specified window.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$documentNumber", "operator", buildDescription("Returns the position of a document (known as the document number) in the $setWindowFields stage partition. Ties result in different adjacent document numbers.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$expMovingAvg", "operator", buildDescription("Returns the exponential moving average for the numeric expression.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$integral", "operator", buildDescription("Returns the approximation of the area under a curve.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$linearFill", "operator", buildDescription("Fills null and missing fields in a window using linear interpolation based on surrounding field values.")).sinceVersion(ServerVersion.of(5,3,0)),
		new CompletionEntry("$locf", "operator", buildDescription("Last observation carried forward. Sets values for null and missing fields in a window to the last non-null value for the field.")).sinceVersion(ServerVersion.of(5,3,0)),
		new CompletionEntry("$minN", "operator", buildDescription("Returns an aggregation of the n minimum valued elements in a group.\n\n\n"
						+ "When used as an array operator, returns the n smallest values in an array")).sinceVersion(ServerVersion.of(5,2,0)),
		new CompletionEntry("$rank", "operator", buildDescription("Returns the document position (known as the rank) relative to other documents in the $setWindowFields stage partition.")).sinceVersion(ServerVersion.of(5,0,0)),
		new CompletionEntry("$shift", "operator",
				buildDescription("Returns the value from an expression applied to a document in a specified position relative to the current document in the $setWindowFields stage partition.")).sinceVersion(ServerVersion.of(5,0,0)),

		new CompletionEntry("$comment", "operator", buildDescription("Adds a comment to the query to identify queries in the database profiler output.")),
		new CompletionEntry("$explain", "operator", buildDescription("Forces MongoDB to report on query execution plans. See explain().")),
		new CompletionEntry("$hint", "operator", buildDescription("Forces MongoDB to use a specific index. See hint()")),
		new CompletionEntry("$maxScan", "operator", buildDescription("Limits the number of documents scanned.")),
		new CompletionEntry("$max", "operator", buildDescription("Specifies an exclusive upper limit for the index to use in a query. See max().")),
		new CompletionEntry("$maxTimeMS", "operator", buildDescription("Specifies a cumulative time limit in milliseconds for processing operations on a cursor. See maxTimeMS().")),
		new CompletionEntry("$min", "operator", buildDescription("Specifies an inclusive lower limit for the index to use in a query. See min().")),
		new CompletionEntry("$orderby", "operator", buildDescription("Returns a cursor with documents sorted according to a sort specification. See sort().")),
		new CompletionEntry("$query", "operator", buildDescription("Wraps a query document.")),
		new CompletionEntry("$returnKey", "operator", buildDescription("Forces the cursor to only return fields included in the index.")),
		new CompletionEntry("$showDiskLoc", "operator", buildDescription("Modifies the documents returned to include references to the on-disk location of each document.")),

		new CompletionEntry("$natural", "operator", buildDescription("A special sort order that orders documents using the order of documents on disk.")).addContext("sort-query-operator")
		);

    public static final ImmutableList<CompletionEntry> HASHTAGS = ImmutableList.of(
            new CompletionEntry("#nexthour", "hashtag", buildDescription("Within the next hour.")),
            new CompletionEntry("#lasthour", "hashtag", buildDescription("Within the last hour.")),
            new CompletionEntry("#nextminute", "hashtag", buildDescription("Within the next minute.")),
            new CompletionEntry("#lastminute", "hashtag", buildDescription("Within the last minute.")),

            new CompletionEntry("#uptonow", "hashtag", buildDescription("Any time before now (in the past).")),
            new CompletionEntry("#fromnow", "hashtag", buildDescription("Any time from now (in the future).")),

            new CompletionEntry("#aftertoday", "hashtag", buildDescription("Any time after today.")),
            new CompletionEntry("#beforetoday", "hashtag", buildDescription("Any time before today.")),

            new CompletionEntry("#today", "hashtag", buildDescription("Any time today.")),
            new CompletionEntry("#tomorrow", "hashtag", buildDescription("Any time tomorrow.")),
            new CompletionEntry("#yesterday", "hashtag", buildDescription("Any time yesterday.")),

            new CompletionEntry("#lastweek", "hashtag", buildDescription("The last seven days.")),
            new CompletionEntry("#lastcalweek", "hashtag", buildDescription("The calendar week before the current calendar week.")),
            new CompletionEntry("#nextweek", "hashtag", buildDescription("The next week (the rest of today plus the next 7 calendar days).")),
            new CompletionEntry("#nextcalweek", "hashtag", buildDescription("The next calendar week following the current calendar week.")),
            new CompletionEntry("#thisweek", "hashtag", buildDescription("The current calendar week (Monday to Sunday).")),
            new CompletionEntry("#thiscalweek", "hashtag", buildDescription("The current calendar week (Monday to Sunday).")),

            new CompletionEntry("#lastmonth", "hashtag", buildDescription("The last month leading up to and including the start of today until now.")),
            new CompletionEntry("#lastcalmonth", "hashtag", buildDescription("The last calendar month before the current month.")),
            new CompletionEntry("#nextmonth", "hashtag", buildDescription("The next month from today including the rest of today.")),
            new CompletionEntry("#nextcalmonth", "hashtag", buildDescription("The next calendar month following the current month.")),
            new CompletionEntry("#thismonth", "hashtag", buildDescription("The current calendar month.")),
            new CompletionEntry("#thiscalmonth", "hashtag", buildDescription("The current calendar month.")),

            new CompletionEntry("#lastyear", "hashtag", buildDescription("The last year up to and including the start of today until now.")),
            new CompletionEntry("#lastcalyear", "hashtag", buildDescription("The last calendar year before this year.")),
            new CompletionEntry("#nextyear", "hashtag", buildDescription("The next year from now including the rest of today.")),
            new CompletionEntry("#nextcalyear", "hashtag", buildDescription("The next calendar year after this year.")),
            new CompletionEntry("#thisyear", "hashtag", buildDescription("The current calendar year.")),
            new CompletionEntry("#thiscalyear", "hashtag", buildDescription("The current calendar year."))
            );

    // Object type -> method name -> types of the value the method returns.
    public static final ImmutableMap<String, ImmutableMap<String, ImmutableSet<String>>> shellMethodTree = ImmutableMap.<String, ImmutableMap<String, ImmutableSet<String>>>builder()
            .put("collection", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("find", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("aggregate",  ImmutableSet.of("command-cursor", "prettyable"))
                    .put("explain", ImmutableSet.of("collection_explain"))
                    .put("getPlanCache", ImmutableSet.of("planCache"))
                    .put("initializeOrderedBulkOp", ImmutableSet.of("bulk"))
                    .put("initializeUnorderedBulkOp", ImmutableSet.of("bulk"))
                    .build())
            .put("query-cursor", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("_addSpecial", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("addOption", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("batchSize", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("collation", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("hint", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("limit", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("max", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("maxScan", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("maxTimeMS", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("min", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("noCursorTimeout", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("readConcern", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("readPref", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("returnKey", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("showDiskLoc", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("showRecordId", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("skip", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("snapshot", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("sort", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("pretty", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("tailable", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("allowPartialResults", ImmutableSet.of("query-cursor", "prettyable"))
                    .put("allowDiskUse", ImmutableSet.of("query-cursor", "prettyable"))
                    .build())
            .put("bulk", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("find", ImmutableSet.of("bulk_find"))
                    .build())
            .put("bulk_find", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("upsert", ImmutableSet.of("bulk_find_upsert"))
                    .build())
            .put("database", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("getMongo", ImmutableSet.of("connection"))
                    .put("getSiblingDB", ImmutableSet.of("database"))
                    .put("getSisterDB", ImmutableSet.of("database"))
                    .put("getCollection", ImmutableSet.of("collection"))
                    .build())
            .put("connection", ImmutableMap.<String, ImmutableSet<String>>builder()
                    .put("getDB", ImmutableSet.of("database"))
                    .build())
            .build();

  public static final ImmutableList DATABASE_METHODS;

  static
  {
    DATABASE_METHODS = ImmutableList.of(
            new CompletionEntry("aggregate", "function", "aggregate(pipeline, options?)", "aggregate([{|}])", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.aggregate/", ElementType.DESCRIPTION, "Runs a specified admin/diagnostic pipeline which does not require an underlying collection.", ElementType.DESCRIPTION, "The pipeline parameter is an array of stages to execute. It must start with a compatible stage that does not require an underlying collection, such as $currentOp or $listLocalSessions.", ElementType.DESCRIPTION, "The following example runs a pipeline with two stages. The first stage runs the $currentOp operation and the second stage filters the results of that operation.", ElementType.EXAMPLE, "use admin\ndb.aggregate([\n{ $currentOp : { allUsers: true, idleConnections: true } },\n{ $match : { shard: \"shard01\" } }\n])"))
                    .versions(ServerVersion.of(3, 6, 0), null),
            new CompletionEntry("cloneCollection", "function", "cloneCollection(from, collection, query?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.cloneCollection/", ElementType.DESCRIPTION, "Removed in MongoDB 4.4", ElementType.DESCRIPTION, "Copies data directly between MongoDB instances.", ElementType.DESCRIPTION, "mongos does not support db.cloneCollection(). db.cloneCollection() cannot be used if the from server has authorization enabled.", ElementType.DESCRIPTION, "This operation copies the profiles collection from the users database on the server at mongodb.example.net. The operation only copies documents that satisfy the query { 'active' : true }.", ElementType.EXAMPLE, "db.cloneCollection('mongodb.example.net:27017', 'users.profile',\n                    { 'active' : true } )"))
                    .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(4, 4, 0), null),
            new CompletionEntry("cloneDatabase", "function", "cloneDatabase(hostname)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.cloneDatabase/", ElementType.DESCRIPTION, "Copies a remote database to the current database. The command assumes that the remote database has the same name as the current database.", ElementType.DESCRIPTION, "To clone a database named importdb on a host named hostname, issue the following:", ElementType.EXAMPLE, "use importdb\ndb.cloneDatabase(\"hostname\")"))
                    .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(4, 2, 0), null),
            new CompletionEntry("commandHelp", "function", "commandHelp(command)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.commandHelp/", ElementType.DESCRIPTION, "Displays help text for the specified database command.")),
            new CompletionEntry("copyDatabase", "function", "copyDatabase(fromdb, todb, fromhost?, username?, password?, mechanism?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.copyDatabase/", ElementType.DESCRIPTION, "Copies a database either from one mongod instance to the current mongod instance or within the current mongod.", ElementType.DESCRIPTION, "The following operation copies a database named records into a database named archive_records:", ElementType.EXAMPLE, "db.copyDatabase('records', 'archive_records')"))
                    .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(4, 2, 0), null),
            new CompletionEntry("createCollection", "function", "createCollection(name, options?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.createCollection/", ElementType.DESCRIPTION, "Because MongoDB creates a collection implicitly when the collection is first referenced in a command, this method is used primarily for creating new collections that use specific options. For example, you use db.createCollection() to create a capped collection, or to create a new collection that uses document validation.", ElementType.DESCRIPTION, "This command creates a collection named log with a maximum size of 5 megabytes and a maximum of 5000 documents.", ElementType.EXAMPLE, "db.createCollection(\"log\", { capped : true, size : 5242880, max : 5000 } )", ElementType.DESCRIPTION, "The following example creates a contacts collection with a validator that specifies that inserted or updated documents should match at least one of three following conditions:", ElementType.EXAMPLE, "db.createCollection( \"contacts\",\n{  validator: { $or:\n    [\n      { phone: { $type: \"string\" } },\n      { email: { $regex: /@mongodb\\.com$/ } },\n      { status: { $in: [ \"Unknown\", \"Incomplete\" ] } }\n    ]\n  }\n})")),
            new CompletionEntry("createView", "function", "createView(view, source, pipeline, options?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.createView/", ElementType.DESCRIPTION, "Creates a view as the result of the applying the specified aggregation pipeline to the source collection or view. Views act as read-only collections, and are computed on demand during read operations. MongoDB executes read operations on views as part of the underlying aggregation pipeline.", ElementType.DESCRIPTION, "The following operation creates a managementRatings view with the _id, feedback.management, and department fields:", ElementType.EXAMPLE, "db.createView(\n  \"managementRatings\",\n  \"survey\",\n  [ { $project: {\n    management: \"$feedback.management\",\n    department: 1  } } ]\n)")),
            new CompletionEntry("currentOp", "function", "currentOp(operations?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.currentOp/", ElementType.DESCRIPTION, "Returns a document that contains information on in-progress operations for the database instance.", ElementType.DESCRIPTION, "The following example returns information on all write operations that are waiting for a lock:", ElementType.EXAMPLE, "db.currentOp({\n  \"waitingForLock\" : true,\n  $or: [\n    { \"op\" : { \"$in\" : [ \"insert\", \"update\", \"remove\" ] } },\n    { \"query.findandmodify\": { $exists: true } }\n  ]\n})", ElementType.DESCRIPTION, "The following example returns information on all active operations for database db1 that have been running longer than 3 seconds:", ElementType.EXAMPLE, "db.currentOp({\n  \"active\" : true,\n  \"secs_running\" : { \"$gt\" : 3 },\n  \"ns\" : /^db1\\./\n})"))
                    .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("disableFreeMonitoring", "function", "disableFreeMonitoring()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.disableFreeMonitoring/", ElementType.DESCRIPTION, "Disables free Cloud monitoring.", ElementType.DESCRIPTION, "To run db.disableFreeMonitoring(), you must have specified --enableFreeMonitoring command-line option or cloud.monitoring.free.state configuration file set to runtime.\nOtherwise, you can only enable or disable at startup."))
                    .versions(ServerVersion.of(4, 0, 0), ServerVersion.of(0, 2, 2)),
            new CompletionEntry("dropDatabase", "function", "dropDatabase(writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.dropDatabase/", ElementType.DESCRIPTION, "Removes the current database, deleting the associated data files.", ElementType.DESCRIPTION, "WARNING\n  This command obtains a global write lock and will block other operations until it has completed.", ElementType.DESCRIPTION, "The following example in the MongoDB Shell uses the use <database> operation to switch the current database to the temp database and then uses the db.dropDatabase() method to drops the temp database:", ElementType.EXAMPLE, "use temp\ndb.dropDatabase()")),
            new CompletionEntry("enableFreeMonitoring", "function", "enableFreeMonitoring()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.enableFreeMonitoring/", ElementType.DESCRIPTION, "Enables free monitoring for standalones and replica sets and returns the free monitoring status.", ElementType.DESCRIPTION, "To run db.enableFreeMonitoring(), you must have specified --enableFreeMonitoring command-line option or cloud.monitoring.free.state configuration file set to runtime.\nOtherwise, you can only enable or disable at startup."))
                    .versions(ServerVersion.of(4, 0, 0), null),
            new CompletionEntry("eval", "function", "eval(function, arguments?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.eval/", ElementType.DESCRIPTION, "Provides the ability to run JavaScript code on the MongoDB server.", ElementType.DESCRIPTION, "The following is an example of the db.eval() method:", ElementType.EXAMPLE, "db.eval( function(name, incAmount) {\n  var doc = db.myCollection.findOne( { name : name } );\n\n  doc = doc || { name : name , num : 0 , total : 0 , avg : 0 };\n\n   doc.num++;\n   doc.total += incAmount;\n   doc.avg = doc.total / doc.num;\n\n  db.myCollection.insert( doc );\n  return doc;\n}, \"eliot\", 5 );")),

            new CompletionEntry("fsyncLock", "function", "fsyncLock()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.fsyncLock/", ElementType.DESCRIPTION, "Forces the mongod to flush all pending write operations to disk and locks the entire mongod instance to prevent additional writes until the user releases the lock with the db.fsyncUnlock() command.", ElementType.DESCRIPTION, "db.fsyncLock() is an administrative command.")),
            new CompletionEntry("fsyncUnlock", "function", "fsyncUnlock()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.fsyncUnlock/", ElementType.DESCRIPTION, "Unlocks a mongod instance to allow writes and reverses the operation of a db.fsyncLock() operation. Typically you will use db.fsyncUnlock() following a database backup operation.", ElementType.DESCRIPTION, "db.fsyncUnlock() is an administrative operation.")),
            new CompletionEntry("getCollection", "function", "getCollection(name)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getCollection/", ElementType.DESCRIPTION, "Returns a collection object that is functionally equivalent to using the db.<collectionName> syntax. The method is useful for a collection whose name might interact with the shell itself, such as names that begin with _ or that match a database shell method.", ElementType.DESCRIPTION, "The following example uses db.getCollection() to access the auth collection and insert a document into it.", ElementType.EXAMPLE, "var authColl = db.getCollection(\"auth\")\n\nauthColl.insertOne({\n  usrName : \"John Doe\",\n  usrDept : \"Sales\",\n  usrTitle : \"Executive Account Manager\",\n  authLevel : 4,\n  authDept : [ \"Sales\", \"Customers\"]\n})")),
            new CompletionEntry("getCollectionInfos", "function", "getCollectionInfos(filter?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getCollectionInfos/", ElementType.DESCRIPTION, "Returns an array of documents with collection information, i.e. collection name and options, for the current database.", ElementType.DESCRIPTION, "The following returns information for all collections in the example database:", ElementType.EXAMPLE, "use example\ndb.getCollectionInfos()", ElementType.DESCRIPTION, "To request collection information for a specific collection, specify the collection name when calling the method, as in the following:", ElementType.EXAMPLE, "use example\ndb.getCollectionInfos( { name: \"restaurants\" } )")),
            new CompletionEntry("getCollectionNames", "function", "getCollectionNames()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getCollectionNames/", ElementType.DESCRIPTION, "Returns an array containing the names of all collections in the current database.", ElementType.DESCRIPTION, "The following returns the names of all collections in the records database:", ElementType.EXAMPLE, "use records\ndb.getCollectionNames()")),

            new CompletionEntry("getFreeMonitoringStatus", "function", "getFreeMonitoringStatus()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getFreeMonitoringStatus/", ElementType.DESCRIPTION, "Returns information on free monitoring status.", ElementType.DESCRIPTION, "The following returns a document with information on free monitoring status", ElementType.EXAMPLE, "db.getFreeMonitoringStatus()"))
                    .versions(ServerVersion.of(4, 0, 0), null),
            new CompletionEntry("getLastError", "function", "getLastError(w?, wtimeout?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getLastError/", ElementType.DESCRIPTION, "Specifies the level of write concern for confirming the success of previous write operation issued over the same connection and returns the error string for that operation.", ElementType.DESCRIPTION, "When using db.getLastError(), clients must issue the db.getLastError() on the same connection as the write operation they wish to confirm.", ElementType.DESCRIPTION, "The following example issues a db.getLastError() operation that verifies that the preceding write operation, issued over the same connection, has propagated to at least two members of the replica set.", ElementType.EXAMPLE, "db.getLastError(2)"))
                    .versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("getLastErrorObj", "function", "getLastErrorObj(w?, wtimeout?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getLastErrorObj/", ElementType.DESCRIPTION, "Specifies the level of write concern for confirming the success of previous write operation issued over the same connection and returns the document for that operation.", ElementType.DESCRIPTION, "When using db.getLastErrorObj(), clients must issue the db.getLastErrorObj() on the same connection as the write operation they wish to confirm.", ElementType.DESCRIPTION, "The following example issues a db.getLastErrorObj() operation that verifies that the preceding write operation, issued over the same connection, has propagated to at least two members of the replica set.", ElementType.EXAMPLE, "db.getLastErrorObj(2)"))
                    .versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("getLogComponents", "function", "getLogComponents()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getLogComponents/", ElementType.DESCRIPTION, "Returns the current verbosity settings. The verbosity settings determine the amount of Log Messages that MongoDB produces for each log message component.")),
            new CompletionEntry("getMongo", "function", "getMongo()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getMongo/", ElementType.DESCRIPTION, "Returns the current database connection.")),
            new CompletionEntry("getName", "function", "getName()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getName/", ElementType.DESCRIPTION, "Returns the current database name.")),
            new CompletionEntry("getPrevError", "function", "getPrevError()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getPrevError/", ElementType.DESCRIPTION, "Removed in MongoDB 4.2", ElementType.DESCRIPTION, "This output reports all errors since the last time the database received a resetError (also db.resetError()) command."))
                    .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(4, 2, 0), null),
            new CompletionEntry("getProfilingLevel", "function", "getProfilingLevel()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getProfilingLevel/", ElementType.DESCRIPTION, "This method provides a wrapper around the database command “profile” and returns the current profiling level.", ElementType.DESCRIPTION, "Deprecated since version 1.8.4: Use db.getProfilingStatus() for related functionality.")),
            new CompletionEntry("getProfilingStatus", "function", "getProfilingStatus()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getProfilingStatus/", ElementType.DESCRIPTION, "Returns the current profile level and slowOpThresholdMs setting.")),
            new CompletionEntry("getReplicationInfo", "function", "getReplicationInfo()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getReplicationInfo/", ElementType.DESCRIPTION, "Returns a document with the status of the replica set, using data polled from the oplog. Use this output when diagnosing issues with replication."))
                    .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("getSiblingDB", "function", "getSiblingDB(database)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getSiblingDB/", ElementType.DESCRIPTION, "Used to return another database without modifying the db variable in the shell environment.", ElementType.DESCRIPTION, "You can use db.getSiblingDB() as an alternative to the use <database> helper. This is particularly useful when writing scripts using the MongoDB Shell where the use helper is not available. Consider the following sequence of operations:", ElementType.EXAMPLE, "db = db.getSiblingDB('users')\ndb.active.count()", ElementType.DESCRIPTION, "This operation sets the db object to point to the database named users, and then returns a count of the collection named active. You can create multiple db objects, that refer to different databases, as in the following sequence of operations:", ElementType.EXAMPLE, "users = db.getSiblingDB('users')\nrecords = db.getSiblingDB('records')\n\nusers.active.count()\nusers.active.findOne()\n\nrecords.requests.count()\nrecords.requests.findOne()")),
            new CompletionEntry("hello", "function", "hello()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.hello/", ElementType.DESCRIPTION, "Returns a document that describes the role of the mongod instance."))
                    .versions(ServerVersion.of(3, 6, 21), ServerVersion.of(0, 12, 1)),
            new CompletionEntry("help", "function", "help()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.help/", ElementType.DESCRIPTION, "Returns text output listing common methods on the db object.")),
            new CompletionEntry("hostInfo", "function", "hostInfo()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.hostInfo/", ElementType.DESCRIPTION, "Returns a document with information about the underlying system that the mongod or mongos runs on. Some of the returned fields are only included on some platforms.")),
            new CompletionEntry("isMaster", "function", "isMaster()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.isMaster/", ElementType.DESCRIPTION, "Returns a document that describes the role of the mongod instance.", ElementType.DESCRIPTION, "If the mongod is a member of a replica set, then the ismaster and secondary fields report if the instance is the primary or if it is a secondary member of the replica set."))
                    .versions(null, ServerVersion.of(0, 5, 0)),

            new CompletionEntry("killOp", "function", "killOp(opid)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.killOp/", ElementType.DESCRIPTION, "Terminates an operation as specified by the operation ID. To find operations and their corresponding IDs, see db.currentOp().", ElementType.DESCRIPTION, "WARNING\n  Terminate running operations with extreme caution. Only use db.killOp() to terminate operations initiated by clients and do not terminate internal database operations."))
                    .versions(null, ServerVersion.of(0, 2, 2)),

            new CompletionEntry("listCommands", "function", "listCommands()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.listCommands/", ElementType.DESCRIPTION, "Provides a list of all database commands."))
                    .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("loadServerScripts", "function", "loadServerScripts()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.loadServerScripts/", ElementType.DESCRIPTION, "db.loadServerScripts() loads all scripts in the system.js collection for the current database into the MongoDB Shell session.", ElementType.DESCRIPTION, "The documents in the system.js collection provide functions that your applications can use in any JavaScript context with MongoDB in this database. These contexts include $where clauses and mapReduce operations.")),
            new CompletionEntry("logout", "function", "logout()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.logout/", ElementType.DESCRIPTION, "Ends the current authentication session. This function has no effect if the current session is not authenticated.")),
            new CompletionEntry("printCollectionStats", "function", "printCollectionStats()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.printCollectionStats/", ElementType.DESCRIPTION, "Provides a wrapper around the db.collection.stats() method. Returns statistics from every collection separated by three hyphen characters.")),
            new CompletionEntry("printReplicationInfo", "function", "printReplicationInfo()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.printReplicationInfo/", ElementType.DESCRIPTION, "Prints a formatted report of the replica set member’s oplog."))
                    .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("printShardingStatus", "function", "printShardingStatus(verbose?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.printShardingStatus/", ElementType.DESCRIPTION, "Prints a formatted report of the sharding configuration and the information regarding existing chunks in a sharded cluster."))
                    .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.printSlaveReplicationInfo/", ElementType.DESCRIPTION, "Returns a formatted report of the status of a replica set from the perspective of the secondary member of the set."))
                    .versions(ServerVersion.of(0, 5, 0), null).deprecatedVersions(ServerVersion.of(4, 4, 1), null).editions(new ServerEdition[]{ServerEdition.MONGO}),
            new CompletionEntry("printSecondaryReplicationInfo", "function", "printSecondaryReplicationInfo()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.printSecondaryReplicationInfo/", ElementType.DESCRIPTION, "Prints a formatted report of the replica set status from the perspective of the secondary member of the set."))
                    .versions(ServerVersion.of(4, 4, 1), null),
            new CompletionEntry("repairDatabase", "function", "repairDatabase()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.repairDatabase/", ElementType.DESCRIPTION, "Removed in MongoDB 4.2", ElementType.DESCRIPTION, "db.repairDatabase() provides a wrapper around the database command repairDatabase, and has the same effect as the run-time option mongod --repair option, limited to only the current database."))
                    .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(4, 2, 0), null),
            new CompletionEntry("resetError", "function", "resetError()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.resetError/", ElementType.DESCRIPTION, "Removed in MongoDB 5.0.", ElementType.DESCRIPTION, "Resets the error message returned by db.getPrevError or getPrevError."))
                    .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(5, 0, 0), null),
            new CompletionEntry("runCommand", "function", "runCommand(command)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.runCommand/", ElementType.DESCRIPTION, "Provides a helper to run specified database commands. This is the preferred method to issue database commands, as it provides a consistent interface between the shell and drivers.")),
            new CompletionEntry("serverBuildInfo", "function", "serverBuildInfo()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.serverBuildInfo/", ElementType.DESCRIPTION, "Provides a wrapper around the buildInfo database command. buildInfo returns a document that contains an overview of parameters used to compile this mongod instance."))
                    .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("serverCmdLineOpts", "function", "serverCmdLineOpts()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.serverCmdLineOpts/", ElementType.DESCRIPTION, "Returns a document that reports on the arguments and configuration options used to start the mongod or mongos instance.")),
            new CompletionEntry("serverStatus", "function", "serverStatus(options?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.serverStatus/", ElementType.DESCRIPTION, "Returns a document that provides an overview of the database process’s state."))
                    .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("setLogLevel", "function", "setLogLevel(level, component?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.setLogLevel/", ElementType.DESCRIPTION, "Sets a single verbosity level for log messages.", ElementType.DESCRIPTION, "Omit the <component> parameter to set the default verbosity for all components; i.e. the systemLog.verbosity setting. The operation sets the default verbosity to 1:", ElementType.EXAMPLE, "db.setLogLevel(1)", ElementType.DESCRIPTION, "Specify the <component> parameter to set the verbosity for the component. The following operation updates the systemLog.component.storage.journal.verbosity to 2:", ElementType.EXAMPLE, "db.setLogLevel(2, \"storage.journal\" )"))
                    .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("setProfilingLevel", "function", "setProfilingLevel(level, slowms?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.setProfilingLevel/", ElementType.DESCRIPTION, "Modifies the current database profiler level used by the database profiling system to capture data about performance.")),
            new CompletionEntry("shutdownServer", "function", "shutdownServer()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.shutdownServer/", ElementType.DESCRIPTION, "Shuts down the current mongod or mongos process cleanly and safely.")),
            new CompletionEntry("stats", "function", "stats(scale?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.stats/", ElementType.DESCRIPTION, "Returns statistics that reflect the use state of a single database.", ElementType.DESCRIPTION, "The following example converts the returned values to kilobytes:", ElementType.EXAMPLE, "db.stats(1024)")),
            new CompletionEntry("version", "function", "version()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.version/", ElementType.DESCRIPTION, "Returns the version of the mongod or mongos instance.")),
            new CompletionEntry("upgradeCheck", "function", "upgradeCheck({ collection? }?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.upgradeCheck/", ElementType.DESCRIPTION, "Performs a preliminary check for upgrade preparedness to 2.6. The helper, available in the 2.6 MongoDB Shell, can run connected to either a 2.4 or a 2.6 server.", ElementType.DESCRIPTION, "The following example connects to a secondary running on localhost and runs db.upgradeCheck() against the employees collection in the records database. Because the output from the method can be quite large, the example pipes the output to a file.", ElementType.EXAMPLE, "./mongo --eval \"db.getMongo().setSlaveOk(); db.upgradeCheck( { collection: 'employees' } )\"  localhost/records | tee /tmp/upgradecheck.txt")),
            new CompletionEntry("upgradeCheckAllDBs", "function", "upgradeCheckAllDBs()", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.upgradeCheckAllDBs/", ElementType.DESCRIPTION, "Performs a preliminary check for upgrade preparedness to 2.6. The helper, available in the 2.6 MongoDB Shell, can run connected to either a 2.4 or a 2.6 server in the admin database.", ElementType.DESCRIPTION, "The following example connects to a secondary running on localhost and runs db.upgradeCheckAllDBs() against the admin database. Because the output from the method can be quite large, the example pipes the output to a file.", ElementType.EXAMPLE, "./mongo --eval \"db.getMongo().setSlaveOk(); db.upgradeCheckAllDBs();\" localhost/admin | tee /tmp/upgradecheckalldbs.txt")),
            new CompletionEntry("auth", "function", "auth(username, password)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.auth/", ElementType.DESCRIPTION, "Allows a user to authenticate to the database from within the shell.", ElementType.DESCRIPTION, "The db.auth() method can accept either the username and password:", ElementType.EXAMPLE, "db.auth( <username>, <password> )", ElementType.DESCRIPTION, "a user document that contains the username and password, and optionally, the authentication mechanism and a digest password flag:", ElementType.EXAMPLE, "db.auth({\n  user: <username>,\n  pwd: <password>,\n  mechanism: <authentication mechanism>,\n  digestPassword: <boolean>\n})")),

            new CompletionEntry("createUser", "function", "createUser(user, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.createUser/", ElementType.DESCRIPTION, "Creates a new user for the database where the method runs. db.createUser() returns a duplicate user error if the user already exists on the database.", ElementType.DESCRIPTION, "The following operation creates accountUser in the products database and gives the user the readWrite and dbAdmin roles.", ElementType.EXAMPLE, "use products\ndb.createUser({\n  user: \"accountUser\",\n  pwd: \"password\",\n  roles: [ \"readWrite\", \"dbAdmin\" ],\n  authenticationRestrictions: [\n        {\n          clientSource: [\"<IP>\" | \"<CIDR range>\", ...],\n          serverAddress: [\"<IP>\", | \"<CIDR range>\", ...]\n        }],    // Optional, added in MongoDB 3.6\n  mechanisms: [ \"SCRAM-SHA-256\" ]    // Optional, added in MongoDB 4.0\n})", ElementType.DESCRIPTION, "The following operation creates a user named appAdmin in the admin database and gives the user readWrite access to the config database, which lets the user change certain settings for sharded clusters, such as to the balancer setting.", ElementType.EXAMPLE, "use admin\ndb.createUser({\n  user: \"appAdmin\",\n  pwd: \"password\",\n  roles:\n    [\n      { role: \"readWrite\", db: \"config\" },\n      \"clusterAdmin\"\n    ],\n  authenticationRestrictions: [{\n        clientSource: [\"192.0.2.0\"],\n        serverAddress: [\"198.51.100.0\"]\n     }],    // Optional, added in MongoDB 3.6\n  mechanisms: [ \"SCRAM-SHA-256\" ]    // Optional, added in MongoDB 4.0\n})")),
            new CompletionEntry("updateUser", "function", "updateUser(username, update, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.updateUser/", ElementType.DESCRIPTION, "Updates the user’s profile on the database on which you run the method. An update to a field completely replaces the previous field’s values. This includes updates to the user’s roles array.", ElementType.DESCRIPTION, "The following db.updateUser() method completely replaces the user’s customData and roles data:", ElementType.EXAMPLE, "use products\ndb.updateUser( \"appClient01\", {\n  customData : { employeeId : \"0x3039\" },\n  roles : [\n    { role : \"read\", db : \"assets\"  }\n  ],\n  authenticationRestrictions: [ {\n        clientSource: [\"192.0.2.0\"],\n        serverAddress: [\"198.51.100.0\"]\n     }],    // Optional,  in version 3.6\n  mechanisms: [ \"SCRAM-SHA-256\" ]    // Optional, added in MongoDB 4.0\n})")),
            new CompletionEntry("changeUserPassword", "function", "changeUserPassword(username, password, mechanism?, digestPassword?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.changeUserPassword/", ElementType.DESCRIPTION, "Updates a user’s password. Run the method in the database where the user is defined, i.e. the database you created the user.", ElementType.DESCRIPTION, "The following operation changes the password of the user named accountUser in the products database to SOh3TbYhx8ypJPxmt1oOfL:", ElementType.EXAMPLE, "use products\ndb.changeUserPassword(\n  \"accountUser\", \"SOh3TbYhx8ypJPxmt1oOfL\"\n)")),
            new CompletionEntry("removeUser", "function", "removeUser(username)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.removeUser/", ElementType.DESCRIPTION, "Removes the specified username from the database.", ElementType.DESCRIPTION, "Deprecated since version 2.6: Use db.dropUser() instead of db.removeUser()")),
            new CompletionEntry("dropAllUsers", "function", "dropAllUsers(writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.dropAllUsers/", ElementType.DESCRIPTION, "Removes all users from the current database.", ElementType.DESCRIPTION, "The following db.dropAllUsers() operation drops every user from the products database.", ElementType.EXAMPLE, "use products\ndb.dropAllUsers( {w: \"majority\", wtimeout: 5000} )")),
            new CompletionEntry("dropUser", "function", "dropUser(username, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.dropUser/", ElementType.DESCRIPTION, "Removes the user from the current database.", ElementType.DESCRIPTION, "The following db.dropUser() operation drops the reportUser1 user on the products database.", ElementType.EXAMPLE, "use products\ndb.dropUser(\"reportUser1\", {w: \"majority\", wtimeout: 5000})")),
            new CompletionEntry("grantRolesToUser", "function", "grantRolesToUser(username, roles, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.grantRolesToUser/", ElementType.DESCRIPTION, "Grants additional roles to a user.", ElementType.DESCRIPTION, "The following grantRolesToUser() operation gives accountUser01 the readWrite role on the products database and the read role on the stock database.", ElementType.EXAMPLE, "use products\ndb.grantRolesToUser(\n  \"accountUser01\",\n  [ \"readWrite\" , { role: \"read\", db: \"stock\" } ],\n  { w: \"majority\" , wtimeout: 4000 }\n)")),
            new CompletionEntry("revokeRolesFromUser", "function", "revokeRolesFromUser(user, roles, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.revokeRolesFromUser/", ElementType.DESCRIPTION, "Removes a one or more roles from a user on the current database.", ElementType.DESCRIPTION, "The following db.revokeRolesFromUser() method removes the two of the user’s roles: the read role on the stock database and the readWrite role on the products database, which is also the database on which the method runs:", ElementType.EXAMPLE, "use products\ndb.revokeRolesFromUser( \"accountUser01\",\n  [ { role: \"read\", db: \"stock\" }, \"readWrite\" ],\n  { w: \"majority\" }\n)")),
            new CompletionEntry("getUser", "function", "getUser(username, { showPrivileges?, showCredentials? }?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getUser/", ElementType.DESCRIPTION, "Returns user information for a specified user. Run this method on the user’s database. The user must exist on the database on which the method runs.", ElementType.DESCRIPTION, "The following sequence of operations returns information about the appClient user on the accounts database:", ElementType.EXAMPLE, "use accounts\ndb.getUser(\"appClient\")")),
            new CompletionEntry("getUsers", "function", "getUsers(options?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getUsers/", ElementType.DESCRIPTION, "Returns information for all the users in the database.", ElementType.DESCRIPTION, "The \n db.getUsers() method can take the following options:", ElementType.DESCRIPTION, "db.getUsers( {\n   showCredentials: <Boolean>,    // Optional\n   showCustomData: <Boolean>,    // Optional, added in MongoDB 5.2\n   filter: <document>    // Optional, added in MongoDB 4.0\n} )")),

            new CompletionEntry("createRole", "function", "createRole(role, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.createRole/", ElementType.DESCRIPTION, "Creates a role in a database. You can specify privileges for the role by explicitly listing the privileges or by having the role inherit privileges from other roles or both. The role applies to the database on which you run the method.", ElementType.DESCRIPTION, "The following db.createRole() method creates the myClusterwideAdmin role on the admin database:", ElementType.EXAMPLE, "use admin\ndb.createRole(\n  {\n    role: \"myClusterwideAdmin\",\n    privileges: [\n      { resource: { cluster: true }, actions: [ \"addShard\" ] },\n      { resource: { db: \"config\", collection: \"\" }, actions: [ \"find\", \"update\", \"insert\", \"remove\" ] },\n      { resource: { db: \"users\", collection: \"usersCollection\" }, actions: [ \"update\", \"insert\", \"remove\" ] },\n      { resource: { db: \"\", collection: \"\" }, actions: [ \"find\" ] }\n    ],\n    roles: [\n      { role: \"read\", db: \"admin\" }\n    ],\n  authenticationRestrictions: [ {\n        clientSource: [\"192.0.2.0\"],\n        serverAddress: [\"198.51.100.0\"]\n     }],    // Optional, added in MongoDB 3.6\n  },\n  { w: \"majority\" , wtimeout: 5000 }\n)")),
            new CompletionEntry("updateRole", "function", "updateRole(rolename, update, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.updateRole/", ElementType.DESCRIPTION, "Updates a user-defined role. The db.updateRole() method must run on the role’s database.", ElementType.DESCRIPTION, "The following db.updateRole() method replaces the privileges and the roles for the inventoryControl role that exists in the products database. The method runs on the database that contains inventoryControl:", ElementType.EXAMPLE, "use products\ndb.updateRole(\n  \"inventoryControl\",\n  {\n    privileges:\n      [\n        {\n          resource: { db:\"products\", collection:\"clothing\" },\n          actions: [ \"update\", \"createCollection\", \"createIndex\"]\n        }\n      ],\n    roles:\n      [\n        {\n          role: \"read\",\n          db: \"products\"\n        }\n      ],\n  authenticationRestrictions: [ {\n        clientSource: [\"192.0.2.0\"],\n        serverAddress: [\"198.51.100.0\"]\n     }],    // Optional, added in MongoDB 3.6\n  },\n  { w:\"majority\" }\n)")),
            new CompletionEntry("dropRole", "function", "dropRole(rolename, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.dropRole/", ElementType.DESCRIPTION, "Deletes a user-defined role from the database on which you run the method.", ElementType.DESCRIPTION, "The following operations remove the readPrices role from the products database:", ElementType.EXAMPLE, "use products\ndb.dropRole( \"readPrices\", { w: \"majority\" } )")),
            new CompletionEntry("dropAllRoles", "function", "dropAllRoles(writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.dropAllRoles/", ElementType.DESCRIPTION, "Deletes all user-defined roles on the database where you run the method.", ElementType.DESCRIPTION, "The following operations drop all user-defined roles from the products database and uses a write concern of majority.", ElementType.EXAMPLE, "use products\ndb.dropAllRoles( { w: \"majority\" } )")),
            new CompletionEntry("grantPrivilegesToRole", "function", "grantPrivilegesToRole(rolename, privileges, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.grantPrivilegesToRole/", ElementType.DESCRIPTION, "Grants additional privileges to a user-defined role.", ElementType.DESCRIPTION, "The following db.grantPrivilegesToRole() operation grants two additional privileges to the role inventoryCntrl01, which exists on the products database. The operation is run on that database:", ElementType.EXAMPLE, "use products\ndb.grantPrivilegesToRole(\n  \"inventoryCntrl01\",\n  [\n    {\n      resource: { db: \"products\", collection: \"\" },\n      actions: [ \"insert\" ]\n    },\n    {\n      resource: { db: \"products\", collection: \"system.js\" },\n      actions: [ \"find\" ]\n    }\n  ],\n  { w: \"majority\" }\n)")),
            new CompletionEntry("revokePrivilegesFromRole", "function", "revokePrivilegesFromRole(rolename, privileges, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.revokePrivilegesFromRole/", ElementType.DESCRIPTION, "Removes the specified privileges from the user-defined role on the database where the method runs.", ElementType.DESCRIPTION, "The following operation removes multiple privileges from the associates role:", ElementType.EXAMPLE, "db.revokePrivilegesFromRole(\n  \"associate\",\n  [\n    {\n       resource: { db: \"products\", collection: \"\" },\n       actions: [ \"createCollection\", \"createIndex\", \"find\" ]\n    },\n    {\n      resource: { db: \"products\", collection: \"orders\" },\n      actions: [ \"insert\" ]\n    }\n  ],\n  { w: \"majority\" }\n)")),
            new CompletionEntry("grantRolesToRole", "function", "grantRolesToRole(rolename, roles, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.grantRolesToRole/", ElementType.DESCRIPTION, "Grants roles to a user-defined role.", ElementType.DESCRIPTION, "The following grantRolesToRole() operation updates the productsReaderWriter role in the products database to inherit the privileges of productsReader role:", ElementType.EXAMPLE, "use products\ndb.grantRolesToRole(\n  \"productsReaderWriter\",\n  [ \"productsReader\" ],\n  { w: \"majority\" , wtimeout: 5000 }\n)")),
            new CompletionEntry("revokeRolesFromRole", "function", "revokeRolesFromRole(rolename, roles, writeConcern?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.revokeRolesFromRole/", ElementType.DESCRIPTION, "Removes the specified inherited roles from a role.", ElementType.DESCRIPTION, "The following db.revokeRolesFromRole() operation on the emea database removes two roles from the purchaseAgents role:", ElementType.EXAMPLE, "use emea\ndb.revokeRolesFromRole( \n  \"purchaseAgents\",\n  [\n    \"writeOrdersCollection\",\n    \"readOrdersCollection\"\n  ],\n  { w: \"majority\" , wtimeout: 5000 }\n)")),

            new CompletionEntry("getRole", "function", "getRole(rolename, { showPrivileges?, showBuiltinRoles? }?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getRole/", ElementType.DESCRIPTION, "Returns the roles from which this role inherits privileges. Optionally, the method can also return all the role’s privileges.", ElementType.DESCRIPTION, "The following operation returns role inheritance information for the role associate defined on the products database:", ElementType.EXAMPLE, "use products\ndb.getRole( \"associate\" )", ElementType.DESCRIPTION, "The following operation returns role inheritance information and privileges for the role associate defined on the products database:", ElementType.EXAMPLE, "use products\ndb.getRole( \"associate\", { showPrivileges: true } )")),
            new CompletionEntry("getRoles", "function", "getRoles({ rolesInfo?, showPrivileges?, showBuiltinRoles? }?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.getRoles/", ElementType.DESCRIPTION, "Returns information for all the roles in the database on which the command runs.", ElementType.DESCRIPTION, "The following operations return documents for all the roles on the products database, including role privileges and built-in roles:", ElementType.EXAMPLE, "db.getRoles({\n  rolesInfo: 1,\n  showPrivileges:true,\n  showBuiltinRoles: true\n})")),

            new CompletionEntry("addUser", "function", "addUser(document)"),
            new CompletionEntry("adminCommand", "function", "adminCommand(command)"),
            new CompletionEntry("currentOP", "function", "currentOP(operations?)"),
            new CompletionEntry("dbEval", "function", "dbEval(function, arguments?)"),
            new CompletionEntry("forceError", "function", "forceError()"),
            new CompletionEntry("getLastErrorCmd", "function", "getLastErrorCmd()"),
            new CompletionEntry("getSisterDB", "function", "getSisterDB(database)"),
            new CompletionEntry("getSlaveOk", "function", "getSlaveOk()"),
            new CompletionEntry("getWriteConcern", "function", "getWriteConcern()").editions(new ServerEdition[]{ServerEdition.MONGO}),
            new CompletionEntry("group", "function", "group(parameters)"),
            new CompletionEntry("groupcmd", "function", "groupcmd(parameters)"),
            new CompletionEntry("groupeval", "function", "groupeval(parameters)"),
            new CompletionEntry("killOP", "function", "killOP(opid)"),
            new CompletionEntry("serverBits", "function", "serverBits()"),
            new CompletionEntry("setSlaveOk", "function", "setSlaveOk(ok?)"),
            new CompletionEntry("setWriteConcern", "function", "setWriteConcern(writeConcern)").editions(new ServerEdition[]{ServerEdition.MONGO}),
            new CompletionEntry("tojson", "function", "tojson()"),
            new CompletionEntry("toString", "function", "toString()"),
            new CompletionEntry("unsetWriteConcern", "function", "unsetWriteConcern()"),
            new CompletionEntry("watch", "function", "watch(pipeline?, options?)", docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.watch/", ElementType.DESCRIPTION, "For replica sets and sharded clusters only.\nOpens a change stream cursor for a database to report on all its non-system collections."))
    );

  }

    // Shell completion entries, keyed by the context in which they are offered
    public static final ImmutableMap COMPLETIONS = ImmutableMap.builder()
            .put("root",
            ImmutableList.of(new CompletionEntry("rs", "object", ""), new CompletionEntry("sh", "object", ""), new CompletionEntry("db", "database", ""),
            new CompletionEntry("connect", "function", "connect(url, user?, password?)"),
            new CompletionEntry("cat", "function", "cat(filename)"), new CompletionEntry("version", "function", "version()"),
            new CompletionEntry("cd", "function", "cd(path)"), new CompletionEntry("sleep", "function", "sleep(timeout)"),
            new CompletionEntry("copyDbpath", "function", "copyDbpath()"), new CompletionEntry("resetDbpath", "function", "resetDbpath()"),
            new CompletionEntry("fuzzFile", "function", "fuzzFile(filename)"),
            new CompletionEntry("getHostName", "function", "getHostName()"),
            new CompletionEntry[]{new CompletionEntry("getMemInfo", "function", "getMemInfo()"),
            new CompletionEntry("hostname", "function", "hostname()"), new CompletionEntry("_isWindows", "function", "_isWindows()"),
            new CompletionEntry("listFiles", "function", "listFiles()"),
            new CompletionEntry("load", "function", "load(filename)").versions(null, ServerVersion.of(0, 9, 0)),
            new CompletionEntry("ls", "function", "ls()"), new CompletionEntry("md5sumFile", "function", "md5sumFile(filename)"),
            new CompletionEntry("mkdir", "function", "mkdir(path)"), new CompletionEntry("pwd", "function", "pwd()"),
            new CompletionEntry("quit", "function", "quit()"), new CompletionEntry("_rand", "function", "_rand()"),
            new CompletionEntry("removeFile", "function", "removeFile(filename)"),
            new CompletionEntry("setVerboseShell", "function", "setVerboseShell(isVerbose?)"),
            new CompletionEntry("_srand", "function", "_srand()"), new CompletionEntry("print", "function", "print(text)")}))
            .put("root.db", MongoShellHelp.DATABASE_METHODS)
            .put("collection_explain",
            ImmutableList.of(new CompletionEntry("aggregate", "function", "aggregate(pipeline, options?)", "aggregate([{|}])"),
            new CompletionEntry("count", "function", "count(query?, options?)").versions(null, ServerVersion.of(0, 7, 7)),
            new CompletionEntry("distinct", "function", "distinct(field, query?)").versions(null, ServerVersion.of(0, 7, 7)),
            new CompletionEntry("find", "function", "find(criteria?, projection?)", "find({|})"),
            new CompletionEntry("findAndModify", "function", "findAndModify(document)", "findAndModify({|})")
            .versions(null, ServerVersion.of(0, 7, 7)),
            new CompletionEntry("group", "function", "group({ key, reduce, initial, keyf?, cond?, finalize? })"),
            new CompletionEntry("remove", "function", "remove(query, justOne?, writeConcern?)")
            .versions(null, ServerVersion.of(0, 7, 7)),
            new CompletionEntry("update", "function", "update(query, update, options?)")
            .versions(null, ServerVersion.of(0, 7, 7))))
            .put("collection",
            ImmutableList.of(new CompletionEntry("help", "function", "help()",
            docs(DocUrls.METHOD_REFERENCE.getUrl(), ElementType.DESCRIPTION, "Show help on collection methods.", ElementType.DESCRIPTION,
            "The <collection> can be the name of an existing collection or a non-existing collection.")),
            new CompletionEntry("aggregate", "function", "aggregate(pipeline, options?)", "aggregate([{|}])",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.aggregate/", ElementType.DESCRIPTION,
            "Calculates aggregate values for the data in a collection.", ElementType.DESCRIPTION,
            "The following aggregation operation selects documents with status equal to \"A\", groups the matching documents by the cust_id field and calculates the total for each cust_id field from the sum of the amount field, and sorts the results by the total field in descending order:",
            ElementType.EXAMPLE,
            "db.orders.aggregate([\n  { $match: { status: \"A\" } },\n  { $group: {\n    _id: \"$cust_id\",\n    total: { $sum: \"$amount\" }\n  } },\n  { $sort: { total: -1 } }\n])")),
            new CompletionEntry("bulkWrite", "function", "bulkWrite(operations, { writeConcern? , ordered? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.bulkWrite/", ElementType.DESCRIPTION,
            "Performs multiple write operations with controls for order of execution.", ElementType.DESCRIPTION,
            "bulkWrite() has the following syntax:", ElementType.EXAMPLE,
            "db.collection.bulkWrite(\n  [ <operation 1>, <operation 2>, ... ],\n  {\n    writeConcern : <document>,\n    ordered : <boolean>\n  }\n)",
            ElementType.DESCRIPTION, "The following code represents an unordered bulkWrite() with six operations:",
            ElementType.EXAMPLE,
            "db.collection.bulkWrite(\n  [\n    { insertOne : <document> },\n    { updateOne : <document> },\n    { updateMany : <document> },\n    { replaceOne : <document> },\n    { deleteOne : <document> },\n    { deleteMany : <document> }\n  ],\n  { ordered : false }\n)")),
            new CompletionEntry("count", "function", "count(query?, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.count/", ElementType.DESCRIPTION,
            "Returns the count of documents that would match a find() query. The db.collection.count() method does not perform the find() operation but instead counts and returns the number of results that match a query.",
            ElementType.DESCRIPTION,
            "To count the number of all documents in the orders collection, use the following operation:", ElementType.EXAMPLE,
            "db.orders.count()", ElementType.DESCRIPTION,
            "Count the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012'):",
            ElementType.EXAMPLE, "db.orders.count({\n  ord_dt: { $gt: new Date('01/01/2012') }\n})")),
            new CompletionEntry("countDocuments", "function", "countDocuments(query?, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.countDocuments/", ElementType.DESCRIPTION,
            "Returns the count of documents that match the query for a collection or view.", ElementType.DESCRIPTION,
            "Unlike db.collection.count(), db.collection.countDocuments() does not use the metadata \nto return the count. Instead, it performs an aggregation of the document to return an accurate count.",
            ElementType.DESCRIPTION,
            "The following operation counts the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012') with the limit of 100:",
            ElementType.EXAMPLE,
            "db.orders.countDocuments(\n  { ord_dt: { $gt: new Date('01/01/2012') } },\n  { limit: 100 }\n)")),
            new CompletionEntry("estimatedDocumentCount", "function", "estimatedDocumentCount(options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.estimatedDocumentCount/", ElementType.DESCRIPTION,
            "Returns the count of all documents in a collection or view.", ElementType.DESCRIPTION,
            "db.collection.estimatedDocumentCount() does not take a query filter\nand instead uses metadata to return the count for a collection.",
            ElementType.DESCRIPTION,
            "The following example uses \ndb.collection.estimatedDocumentCount()\n to retrieve the count of all documents in the orders collection:",
            ElementType.EXAMPLE, "db.orders.estimatedDocumentCount({})")),
            new CompletionEntry("copyTo", "function", "copyTo(newCollection)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.copyTo/", ElementType.DESCRIPTION,
            "Copies all documents from collection into newCollection using server-side JavaScript. If newCollection does not exist, MongoDB creates it.",
            ElementType.DESCRIPTION,
            "The following operation copies all documents from the source collection into the target collection.",
            ElementType.EXAMPLE, "db.source.copyTo(target)")),
            new CompletionEntry("createIndex", "function", "createIndex(keys, options?, commitQuorum?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.createIndex/", ElementType.DESCRIPTION, "Creates indexes on collections.",
            ElementType.DESCRIPTION, "The following example creates an ascending index on the field orderDate.", ElementType.EXAMPLE,
            "db.collection.createIndex( { orderDate: 1 } )", ElementType.DESCRIPTION,
            "The following example creates a compound index on the orderDate field (in ascending order) and the zipcode field (in descending order).",
            ElementType.EXAMPLE,
            "db.collection.createIndex(\n  { orderDate: 1, zipcode: -1 },\n  { },\n  \"majority\"    // commitQuorum parameter is added in MongoDB 4.4\n)")),
            new CompletionEntry("createIndexes", "function", "createIndexes([ keyPatterns ], options?, commitQuorum?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.createIndexes/", ElementType.DESCRIPTION,
            "Creates one or more indexes on a collection.", ElementType.DESCRIPTION,
            "The following example creates an ascending index on the field orderDate.", ElementType.EXAMPLE,
            "db.collection.createIndex( { orderDate: 1 } )", ElementType.DESCRIPTION,
            "The following example creates two indexes on the restaurants collection: an ascending index on the borough field and a 2dsphere index on the location field.",
            ElementType.EXAMPLE,
            "db.restaurants.createIndexes(\n  [\n    {\"borough\": 1},\n    {\"location\": \"2dsphere\"}\n  ],\n  { },\n  \"majority\"    // commitQuorum parameter is added in MongoDB 4.4. It is supported in mongosh since v1.2.3\n)")),
            new CompletionEntry("dataSize", "function", "dataSize()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.dataSize/", ElementType.DESCRIPTION,
            "The size of the collection. This method provides a wrapper around the size output of the collStats (i.e. db.collection.stats()) command.")),
            new CompletionEntry("deleteOne", "function", "deleteOne(filter, { writeConcern?, collation? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.deleteOne/", ElementType.DESCRIPTION,
            "Removes a single document from a collection.", ElementType.DESCRIPTION,
            "The following operation deletes the order with _id: ObjectId(\"563237a41a4d68582c2509da\"):", ElementType.EXAMPLE,
            "try {\n  db.orders.deleteOne({\n    \"_id\" : ObjectId(\"563237a41a4d68582c2509da\")\n  });\n} catch (e) {\n  print(e);\n}",
            ElementType.DESCRIPTION,
            "The following operation deletes the first document with expiryts greater than ISODate(\"2015-11-01T12:40:15Z\"):",
            ElementType.EXAMPLE,
            "try {\n  db.orders.deleteOne({\n    \"expiryts\" : {\n      $lt: ISODate(\"2015-11-01T12:40:15Z\")\n    }\n  });\n} catch (e) {\n  print(e);\n}")),
            new CompletionEntry("deleteMany", "function", "deleteMany(filter, { writeConcern?, collation? }? )",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.deleteMany/", ElementType.DESCRIPTION,
            "Removes all documents that match the filter from a collection.", ElementType.DESCRIPTION,
            "The following operation deletes all documents where client : \"Crude Traders Inc.\":", ElementType.EXAMPLE,
            "try {\n  db.orders.deleteMany({\n    \"client\" : \"Crude Traders Inc.\"\n  });\n} catch (e) {\n  print (e);\n}",
            ElementType.DESCRIPTION,
            "The following operation deletes all documents where stock : \"Brent Crude Futures\" and limit is greater than 48.88:",
            ElementType.EXAMPLE,
            "try {\n  db.orders.deleteMany({\n    \"stock\" : \"Brent Crude Futures\",\n    \"limit\" : { $gt : 48.88 }\n  });\n} catch (e) {\n  print (e);\n}")),
            new CompletionEntry[]{new CompletionEntry("distinct", "function", "distinct(field, { collation? }? )",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.distinct/", ElementType.DESCRIPTION,
            "Finds the distinct values for a specified field across a single collection and returns the results in an array.",
            ElementType.DESCRIPTION,
            "The following example returns the distinct values for the field dept from all documents in the inventory collection:",
            ElementType.EXAMPLE, "db.inventory.distinct( \"dept\" )", ElementType.DESCRIPTION,
            "The following example returns the distinct values for the field sku, embedded in the item field, from the documents whose dept is equal to \"A\":",
            ElementType.EXAMPLE, "db.inventory.distinct( \"item.sku\", { dept: \"A\" } )")),
            new CompletionEntry("drop", "function", "drop()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.drop/", ElementType.DESCRIPTION,
            "Removes a collection from the database. The method also removes any indexes associated with the dropped collection.",
            ElementType.DESCRIPTION, "db.collection.drop() has the form:", ElementType.EXAMPLE, "db.collection.drop()",
            ElementType.DESCRIPTION, "The following operation drops the students collection in the current database.",
            ElementType.EXAMPLE, "db.students.drop()")),
            new CompletionEntry("hideIndex", "function", "hideIndex(index)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.hideIndex/", ElementType.DESCRIPTION,
            "Hides an existing index from the query planner..", ElementType.DESCRIPTION,
            "To hide an index, you must have featureCompatibilityVersion set to 4.4 or greater.", ElementType.DESCRIPTION,
            "NOTE\n  You cannot hide the _id index.", ElementType.DESCRIPTION,
            "To hide the index catIdx, you can use either the index name:", ElementType.EXAMPLE,
            "db.pets.hideIndex( \"catIdx\" )", ElementType.DESCRIPTION,
            "Or you can use the index specification document { \"cat\" : -1 }:", ElementType.EXAMPLE,
            "db.pets.hideIndex( { \"cat\" : -1 } )")).versions(ServerVersion.of(4, 4, 0), null),
            new CompletionEntry("unhideIndex", "function", "unhideIndex(index)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.unhideIndex/", ElementType.DESCRIPTION,
            "Unhides an existing index from the query planner..", ElementType.DESCRIPTION,
            "To hide an index, you must have featureCompatibilityVersion set to 4.4 or greater.", ElementType.DESCRIPTION,
            "To unhide the index catIdx, you can use either the index name:", ElementType.EXAMPLE,
            "db.pets.unhideIndex( \"catIdx\" )", ElementType.DESCRIPTION,
            "Or you can use the index specification document { \"cat\" : -1 }:", ElementType.EXAMPLE,
            "db.pets.unhideIndex( { \"cat\" : -1 } )")).versions(ServerVersion.of(4, 4, 0), null),
            new CompletionEntry("dropIndex", "function", "dropIndex(index)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.dropIndex/", ElementType.DESCRIPTION,
            "Drops or removes the specified index from a collection.", ElementType.DESCRIPTION,
            "NOTE\n  You cannot drop the default index on the _id field.", ElementType.DESCRIPTION,
            "To drop the index catIdx, you can use either the index name:", ElementType.EXAMPLE,
            "db.pets.dropIndex( \"catIdx\" )", ElementType.DESCRIPTION,
            "Or you can use the index specification document { \"cat\" : -1 }:", ElementType.EXAMPLE,
            "db.pets.dropIndex( { \"cat\" : -1 } )")),
            new CompletionEntry("dropIndexes", "function", "dropIndexes(indexes?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.dropIndexes/", ElementType.DESCRIPTION,
            "To drop all but the _id index from the collection, omit the parameter.\n\nTo drop a single index, specify either the index name, the index specification document (unless the index is a text index), or an array of the index name. To drop a text index, specify the index name or an array of the index name instead of the index specification document.\n\nTo drop multiple indexes (Available starting in MongoDB 4.2), specify an array of the index names.")),
            new CompletionEntry("ensureIndex", "function", "ensureIndex(keys, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.ensureIndex/", ElementType.DESCRIPTION, "Removed in MongoDB 5.0.",
            ElementType.DESCRIPTION, "Creates an index on the specified field if the index does not already exist.",
            ElementType.DESCRIPTION, "The following example creates an ascending index on the field orderDate.", ElementType.EXAMPLE,
            "db.collection.ensureIndex( { orderDate: 1 } )", ElementType.DESCRIPTION,
            "The following example creates a compound index on the orderDate field (in ascending order) and the zipcode field (in descending order).",
            ElementType.EXAMPLE, "db.collection.ensureIndex( { orderDate: 1, zipcode: -1 } )"))
            .deprecatedVersions(ServerVersion.of(5, 0, 0), null),
            new CompletionEntry("explain", "function", "explain(verbosity?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.explain/", ElementType.DESCRIPTION,
            "Returns information on the query plan for the following operations: aggregate(); count(); distinct(); find(); group(); remove(); and update() methods.",
            ElementType.DESCRIPTION,
            "To use db.collection.explain(), append to db.collection.explain() the method(s) available to explain:",
            ElementType.EXAMPLE, "db.products.explain().remove( { category: \"apparel\" }, { justOne: true } )")),
            new CompletionEntry("find", "function", "find(criteria?, projection?)", "find({|})",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.find/", ElementType.DESCRIPTION,
            "Selects documents in a collection and returns a cursor to the selected documents.", ElementType.DESCRIPTION,
            "The following query uses $gt to return documents where the value of qty is greater than 4.", ElementType.EXAMPLE,
            "db.collection.find( { qty: { $gt: 4 } } )", ElementType.DESCRIPTION,
            "The following operation uses dot notation to access fields in an embedded document.", ElementType.EXAMPLE,
            "db.bios.find({\n  \"name.first\": \"Yukihiro\",\n  \"name.last\": \"Matsumoto\"\n})")),
            new CompletionEntry("findAndModify", "function", "findAndModify(document)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.findAndModify/", ElementType.DESCRIPTION,
            "Modifies and returns a single document. By default, the returned document does not include the modifications made on the update. To return the document with the modifications made on the update, use the new option.",
            ElementType.DESCRIPTION,
            "The following method updates and returns an existing document in the people collection where the document matches the query criteria:",
            ElementType.EXAMPLE,
            "db.people.findAndModify({\n  query: { name: \"Tom\", state: \"active\", rating: { $gt: 10 } },\n  sort: { rating: 1 },\n  update: { $inc: { score: 1 } }\n})")),
            new CompletionEntry("findOne", "function", "findOne(criteria?, projection?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.findOne/", ElementType.DESCRIPTION,
            "Returns one document that satisfies the specified query criteria.", ElementType.DESCRIPTION,
            "The following operation returns a single document from the bios collection:", ElementType.EXAMPLE,
            "db.bios.findOne()", ElementType.DESCRIPTION,
            "The following operation returns the first matching document from the bios collection where either the field first in the embedded document name starts with the letter G or where the field birth is less than new Date('01/01/1945'):",
            ElementType.EXAMPLE,
            "db.bios.findOne({\n  $or: [\n    { 'name.first' : /^G/ },\n    { birth: { $lt: new Date('01/01/1945') } }\n  ]\n})")),
            new CompletionEntry("findOneAndDelete", "function", "findOneAndDelete(filter, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.findOneAndDelete/", ElementType.DESCRIPTION,
            "Deletes a single document based on the filter and sort criteria, returning the deleted document.",
            ElementType.DESCRIPTION, "The following operation finds the first document where name : M. Tagnum and deletes it:",
            ElementType.EXAMPLE, "db.scores.findOneAndDelete(\n  { \"name\" : \"M. Tagnum\" }\n)", ElementType.DESCRIPTION,
            "The following operation first finds all documents where name : \"A. MacDyver\". It then sorts by points ascending before deleting the document with the lowest points value:",
            ElementType.EXAMPLE,
            "db.scores.findOneAndDelete(\n  { \"name\" : \"A. MacDyver\" },\n  { sort : { \"points\" : 1 } }\n)")),
            new CompletionEntry("findOneAndReplace", "function", "findOneAndReplace(filter, replacement, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.findOneAndReplace/", ElementType.DESCRIPTION,
            "Modifies and replaces a single document based on the filter and sort criteria.", ElementType.DESCRIPTION,
            "The following operation finds the first document with score less than 20000 and replaces it:",
            ElementType.EXAMPLE,
            "db.scores.findOneAndReplace(\n  { \"score\" : { $lt : 20000 } },\n  { \"team\" : \"Observant Badgers\", \"score\" : 20000 }\n)",
            ElementType.DESCRIPTION,
            "The following operation sorts the result of the filter by score ascending, and replaces the lowest scoring document:",
            ElementType.EXAMPLE,
            "db.scores.findOneAndReplace(\n  { \"score\" : { $lt : 20000 } },\n  { \"team\" : \"Observant Badgers\", \"score\" : 20000 },\n  { sort: { \"score\" : 1 } }\n)")),
            new CompletionEntry("findOneAndUpdate", "function", "findOneAndUpdate(filter, update, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.findOneAndUpdate/", ElementType.DESCRIPTION,
            "Updates a single document based on the filter and sort criteria.", ElementType.DESCRIPTION,
            "The following operation finds the first document where name : R. Stiles and increments the score by 5:",
            ElementType.EXAMPLE,
            "db.scores.findOneAndUpdate(\n  { \"name\" : \"R. Stiles\" },\n  { $inc: { \"points\" : 5 } }\n)",
            ElementType.DESCRIPTION,
            "The following operation updates a document where name : \"A. MacGyver\". The operation sorts the matching documents by points ascending to update the matching document with the least points.",
            ElementType.EXAMPLE,
            "db.scores.findOneAndUpdate(\n  { \"name\" : \"A. MacDyver\" },\n  { $inc : { \"points\" : 5 } },\n  { sort : { \"points\" : 1 } }\n)")),
            new CompletionEntry("getIndexes", "function", "getIndexes()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.getIndexes/", ElementType.DESCRIPTION,
            "Returns an array that holds a list of documents that identify and describe the existing indexes on the collection.")),
            new CompletionEntry("getShardDistribution", "function", "getShardDistribution()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.getShardDistribution/", ElementType.DESCRIPTION,
            "Prints the data distribution statistics for a sharded collection.", ElementType.DESCRIPTION,
            "You must call the getShardDistribution() method on a sharded collection, as in the following example:",
            ElementType.EXAMPLE, "db.myShardedCollection.getShardDistribution()")).versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("getShardVersion", "function", "getShardVersion()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.getShardVersion/", ElementType.DESCRIPTION,
            "This method returns information regarding the state of data in a sharded cluster that is useful when diagnosing underlying issues with a sharded cluster.",
            ElementType.DESCRIPTION, "For internal and diagnostic use only.")).versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("group", "function", "group({ key, reduce, initial, keyf?, cond?, finalize?, collation? })",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.group/", ElementType.DESCRIPTION, "Removed in MongoDB 4.2", ElementType.DESCRIPTION,
            "Groups documents in a collection by the specified keys and performs simple aggregation functions such as computing counts and sums.",
            ElementType.DESCRIPTION,
            "NOTE\nBecause db.collection.group() uses JavaScript, it is subject to a number of performance limitations. For most cases the $group operator in the aggregation pipeline provides a suitable alternative with fewer restrictions.",
            ElementType.DESCRIPTION,
            "The following example groups by the ord_dt and item.sku fields, those documents that have ord_dt greater than 01/01/2011 and calculates the sum of the qty field for each grouping:",
            ElementType.EXAMPLE,
            "db.orders.group({\n  key: { ord_dt: 1, 'item.sku': 1 },\n  cond: { ord_dt: { $gt: new Date( '01/01/2012' ) } },\n  reduce: function( curr, result ) {\n      result.total += curr.item.qty;\n    },\n  initial: { total : 0 }\n})"))
            .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(4, 2, 0), null),
            new CompletionEntry("insert", "function", "insert(document, { writeConcern?, ordered? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.insert/", ElementType.DESCRIPTION,
            "Inserts a document or documents into a collection.", ElementType.DESCRIPTION,
            "In the following example, the document passed to the insert() method does not contain the _id field:",
            ElementType.EXAMPLE, "db.products.insert( { item: \"card\", qty: 15 } )", ElementType.DESCRIPTION,
            "The following example performs a bulk insert of three documents by passing an array of documents to the insert() method.",
            ElementType.EXAMPLE,
            "db.products.insert([\n  { _id: 11, item: \"pencil\", qty: 50, type: \"no.2\" },\n  { item: \"pen\", qty: 20 },\n  { item: \"eraser\", qty: 25 }\n])")),
            new CompletionEntry("insertOne", "function", "insertOne(document, { writeConcern? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.insertOne/", ElementType.DESCRIPTION, "Inserts a document into a collection.",
            ElementType.DESCRIPTION,
            "In the following example, the document passed to the insertOne() method does not contain the _id field:",
            ElementType.EXAMPLE,
            "try {\n  db.products.insertOne( { item: \"card\", qty: 15 } );\n} catch (e) {\n  print (e);\n};")),
            new CompletionEntry("insertMany", "function", "insertMany(documents, { writeConcern?, ordered? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.insertMany/", ElementType.DESCRIPTION,
            "Inserts multiple documents into a collection.", ElementType.DESCRIPTION,
            "The following example uses db.collection.insertMany() to insert documents that do not contain the _id field:",
            ElementType.EXAMPLE,
            "try {\n  db.products.insertMany([\n    { item: \"card\", qty: 15 },\n    { item: \"envelope\", qty: 20 },\n    { item: \"stamps\" , qty: 30 }\n  ]);\n} catch (e) {\n  print (e);\n}")),
            new CompletionEntry("isCapped", "function", "isCapped()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.isCapped/", ElementType.DESCRIPTION,
            "Returns true if the collection is a capped collection, otherwise returns false.")),
            new CompletionEntry("latencyStats", "function", "latencyStats({ histograms? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.latencyStats/", ElementType.DESCRIPTION,
            "Returns latency statistics for a given collection. It is a wrapper around $collStats."))
            .versions(ServerVersion.of(3, 4, 0), null),
            new CompletionEntry("mapReduce", "function", "mapReduce(map, reduce, options)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.mapReduce/", ElementType.DESCRIPTION,
            "The db.collection.mapReduce() method allows you to run map-reduce aggregation operations over a collection.",
            ElementType.DESCRIPTION,
            "Perform the map-reduce operation on the orders collection to group by the cust_id, and calculate the sum of the price for each cust_id:",
            ElementType.EXAMPLE,
            "var mapFunction1 = function() {\n  emit(this.cust_id, this.price);\n};\nvar reduceFunction1 = function(keyCustId, valuesPrices) {\n return Array.sum(valuesPrices);\n};\ndb.orders.mapReduce(\n  mapFunction1,\n  reduceFunction1,\n  { out: \"map_reduce_example\" }\n)",
            ElementType.DESCRIPTION, "This operation outputs the results to a collection named map_reduce_example."))
            .versions(null, ServerVersion.of(0, 4, 0)),
            new CompletionEntry("reIndex", "function", "reIndex()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.reIndex/", ElementType.DESCRIPTION,
            "The db.collection.reIndex() drops all indexes on a collection and recreates them. This operation may be expensive for collections that have a large amount of data and/or a large number of indexes.",
            ElementType.DESCRIPTION, "Call this method, which takes no arguments, on a collection object. For example:",
            ElementType.EXAMPLE, "db.collection.reIndex()")),
            new CompletionEntry("replaceOne", "function", "replaceOne(filter, replacement, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.replaceOne/", ElementType.DESCRIPTION,
            "Replaces a single document within the collection based on the filter.", ElementType.DESCRIPTION,
            "The following operation replaces a single document where name: \"Central Perk Cafe\":", ElementType.EXAMPLE,
            "try {\n  db.restaurant.replaceOne(\n    { \"name\" : \"Central Perk Cafe\" },\n    { \"name\" : \"Central Pork Cafe\", \"Borough\" : \"Manhattan\" }\n  );\n} catch (e){\n  print(e);\n}",
            ElementType.DESCRIPTION,
            "The following operation attempts to replace the document with name : \"Pizza Rat's Pizzaria\", with upsert : true:",
            ElementType.EXAMPLE,
            "try {\n  db.restaurant.replaceOne(\n    { \"name\" : \"Pizza Rat's Pizzaria\" },\n    { \"_id\": 4, \"name\" : \"Pizza Rat's Pizzaria\", \"Borough\" : \"Manhattan\", \"violations\" : 8 },\n    { upsert: true }\n  );\n} catch (e){\n  print(e);\n}")),
            new CompletionEntry("remove", "function", "remove(query, { justOne?, writeConcern?, collation? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.remove/", ElementType.DESCRIPTION, "Removes documents from a collection.",
            ElementType.DESCRIPTION,
            "To remove all documents in a collection, call the remove method with an empty query document {}. The following operation deletes all documents from the bios collection:",
            ElementType.EXAMPLE, "db.bios.remove( { } )", ElementType.DESCRIPTION,
            "The following operation removes all the documents from the collection products where qty is greater than 20:",
            ElementType.EXAMPLE, "db.products.remove( { qty: { $gt: 20 } } )")),
            new CompletionEntry("renameCollection", "function", "renameCollection(target, dropTarget?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.renameCollection/", ElementType.DESCRIPTION, "Renames a collection.",
            ElementType.DESCRIPTION, "Call the db.collection.renameCollection() method on a collection object. For example:",
            ElementType.EXAMPLE, "db.rrecord.renameCollection(\"record\")", ElementType.DESCRIPTION,
            "This operation will rename the rrecord collection to record. If the target name (i.e. record) is the name of an existing collection, then the operation will fail.")),
            new CompletionEntry("save", "function", "save(document, { writeConcern? }?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.save/", ElementType.DESCRIPTION,
            "Updates an existing document or inserts a new document, depending on its document parameter.",
            ElementType.DESCRIPTION,
            "In the following example, save() method performs an insert since the document passed to the method does not contain the _id field:",
            ElementType.EXAMPLE, "db.products.save( { item: \"book\", qty: 40 } )", ElementType.DESCRIPTION,
            "In the following example, save() performs an update with upsert:true since the document contains an _id field:",
            ElementType.EXAMPLE, "db.products.save( { _id: 100, item: \"water\", qty: 30 } )")).editions(new ServerEdition[]{ServerEdition.MONGO}),
            new CompletionEntry("stats", "function", "stats(scale?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.stats/", ElementType.DESCRIPTION, "Returns statistics about the collection.",
            ElementType.DESCRIPTION, "The following operation returns stats on the restaurants collection:", ElementType.EXAMPLE,
            "db.restaurants.stats()", ElementType.DESCRIPTION,
            "The following operation changes the scale of data from bytes to kilobytes by specifying a scale of 1024:",
            ElementType.EXAMPLE, "db.restaurants.stats( { scale : 1024 } )")),
            new CompletionEntry("storageSize", "function", "storageSize()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.storageSize/", ElementType.DESCRIPTION,
            "The total amount of storage allocated to this collection for document storage.")),
            new CompletionEntry("totalSize", "function", "totalSize()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.totalSize/", ElementType.DESCRIPTION,
            "The total size in bytes of the data in the collection plus the size of every indexes on the collection.")),
            new CompletionEntry("totalIndexSize", "function", "totalIndexSize()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.totalIndexSize/", ElementType.DESCRIPTION,
            "The total size of all indexes for the collection. ")),
            new CompletionEntry("update", "function", "update(query, update, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.update/", ElementType.DESCRIPTION,
            "Modifies an existing document or documents in a collection.", ElementType.DESCRIPTION,
            "The following operation uses the $inc operator to increment the stock field; and the $set operator to replace the value of the item field, the publisher field in the info embedded document, the tags field, and the second element in the ratings array.",
            ElementType.EXAMPLE,
            "db.books.update(\n  { _id: 1 },\n  {\n    $inc: { stock: 5 },\n    $set: {\n      item: \"ABC123\",\n      \"info.publisher\": \"2222\",\n      tags: [ \"software\" ],\n      \"ratings.1\": { by: \"xyz\", rating: 3 }\n    }\n  }\n)",
            ElementType.DESCRIPTION, "The following operation uses the $unset operator to remove the tags field:",
            ElementType.EXAMPLE, "db.books.update( { _id: 1 }, { $unset: { tags: 1 } } )")),
            new CompletionEntry("updateOne", "function", "updateOne(filter, update, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.updateOne/", ElementType.DESCRIPTION,
            "Updates a single document within the collection based on the filter.", ElementType.DESCRIPTION,
            "The following operation updates a single document where name: \"Central Perk Cafe\" with the violations field:",
            ElementType.EXAMPLE,
            "try {\n  db.restaurant.updateOne(\n    { \"name\" : \"Central Perk Cafe\" },\n    { $set: { \"violations\" : 3 } }\n  );\n} catch (e) {\n  print(e);\n}",
            ElementType.DESCRIPTION,
            "The following operation attempts to update the document with name : \"Pizza Rat's Pizzaria\", while upsert: true :",
            ElementType.EXAMPLE,
            "try {\n  db.restaurant.updateOne(\n    { \"name\" : \"Pizza Rat's Pizzaria\" },\n    { $set: {\"_id\" : 4, \"violations\" : 7, \"borough\" : \"Manhattan\" } },\n    { upsert: true }\n  );\n} catch (e) {\n  print(e);\n}")),
            new CompletionEntry("updateMany", "function", "updateMany(filter, update, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.updateMany/", ElementType.DESCRIPTION,
            "Updates multiple documents within the collection based on the filter.", ElementType.DESCRIPTION,
            "The following operation updates all documents where violations are greater than 4 and $set a flag for review:",
            ElementType.EXAMPLE,
            "try {\n  db.restaurant.updateMany(\n    { violations: { $gt: 4 } },\n    { $set: { \"Review\" : true } }\n  );\n} catch (e) {\n  print(e);\n}")),
            new CompletionEntry("validate", "function", "validate(documents?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.validate/", ElementType.DESCRIPTION, "Validates a collection.", ElementType.DESCRIPTION,
            "The method scans a collection\u2019s data structures for correctness and returns a single document that describes the relationship between the logical collection and the physical representation of the data.",
            ElementType.DESCRIPTION, "The db.collection.validate() method has the following syntax:", ElementType.DESCRIPTION,
            "db.collection.validate({\n   full: <boolean>,    // Optional\n   repair: <boolean>    // Optional, added in MongoDB 5.0\n})"))
            .versions(null, ServerVersion.of(0, 4, 0)),
            new CompletionEntry("getPlanCache", "function", "getPlanCache()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.getPlanCache/", ElementType.DESCRIPTION,
            "Returns an interface to access the query plan cache for a collection. The interface provides methods to view and clear the query plan cache."))
            .versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("initializeOrderedBulkOp", "function", "initializeOrderedBulkOp()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.initializeOrderedBulkOp/", ElementType.DESCRIPTION,
            "Initializes and returns a new Bulk() operations builder for a collection. The builder constructs an ordered list of write operations that MongoDB executes in bulk.",
            ElementType.DESCRIPTION,
            "The following initializes a Bulk() operations builder on the users collection, adds a series of write operations, and executes the operations:",
            ElementType.EXAMPLE,
            "var bulk = db.users.initializeOrderedBulkOp();\nbulk.insert( { user: \"abc123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"ijk123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"mop123\", status: \"P\", points: 0 } );\nbulk.find( { status: \"D\" } ).remove();\nbulk.find( { status: \"P\" } ).update( { $set: { comment: \"Pending\" } } );\nbulk.execute();"))
            .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("initializeUnorderedBulkOp", "function", "initializeUnorderedBulkOp()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.initializeUnorderedBulkOp/", ElementType.DESCRIPTION,
            "Initializes and returns a new Bulk() operations builder for a collection. The builder constructs an unordered list of write operations that MongoDB executes in bulk.",
            ElementType.DESCRIPTION,
            "The following initializes a Bulk() operations builder and adds a series of insert operations to add multiple documents:",
            ElementType.EXAMPLE,
            "var bulk = db.users.initializeUnorderedBulkOp();\nbulk.insert( { user: \"abc123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"ijk123\", status: \"A\", points: 0 } );\nbulk.insert( { user: \"mop123\", status: \"P\", points: 0 } );\nbulk.execute();"))
            .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("watch", "function", "watch(pipeline?, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "db.collection.watch/", ElementType.DESCRIPTION,
            "For replica sets and sharded clusters only\nOpens a change stream cursor on the collection.\n"))}))
            .put("query-cursor",
            ImmutableList.of(new CompletionEntry("_addSpecial", "function", "_addSpecial(name, value)"),
            new CompletionEntry("addOption", "function", "addOption(flag)"),
            new CompletionEntry("batchSize", "function", "batchSize(size)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.batchSize/", ElementType.DESCRIPTION,
            "Specifies the number of documents to return in each batch of the response from the MongoDB instance. In most cases, modifying the batch size will not affect the user or the application, as the MongoDB Shell and most drivers return results as if MongoDB returned a single batch.",
            ElementType.DESCRIPTION,
            "The following example sets the batch size for the results of a query (i.e. find()) to 10. The batchSize() method does not change the output in the MongoDB Shell, which, by default, iterates over the first 20 documents.",
            ElementType.EXAMPLE, "db.inventory.find().batchSize(10)")).versions(null, ServerVersion.of(0, 7, 7)),
            new CompletionEntry("close", "function", "close()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.close/", ElementType.DESCRIPTION,
            "Instructs the server to close a cursor and free associated server resources.", ElementType.DESCRIPTION,
            "The server will automatically close cursors that have no remaining results, as well as cursors that have been idle for a period of time and lack the cursor.noCursorTimeout() option.")),
            new CompletionEntry("collation", "function", "collation(<collation document>)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.collation/", ElementType.DESCRIPTION,
            "Specifies the collation for the cursor returned by the db.collection.find(). To use, append to the db.collection.find().",
            ElementType.DESCRIPTION,
            "The following operation specifies a query filter of 'x: \"a\"'. The operation also includes a collation option with 'locale: \"en_US\"' (US English locale) and 'strength: 1' (compare base characters only; i.e. ignore case and diacritics):",
            ElementType.EXAMPLE, "db.foo.find( { x: \"a\" } ).collation( {\n  locale: \"en_US\",\n  strength: 1\n} )"))
            .versions(ServerVersion.of(3, 4, 0), null),
            new CompletionEntry("comment", "function", "comment(comment)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.comment/", ElementType.DESCRIPTION, "Adds a comment field to the query.",
            ElementType.DESCRIPTION, "The following operation attaches a comment to a query on the restaurants collection:",
            ElementType.EXAMPLE,
            "db.restaurants.find(\n  { \"borough\" : \"Manhattan\" }\n).comment( \"Find all Manhattan restaurants\" )")),
            new CompletionEntry("count", "function", "count(applySkipLimit?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.count/", ElementType.DESCRIPTION,
            "Counts the number of documents referenced by a cursor.", ElementType.DESCRIPTION,
            "The following operation counts the number of all documents in the orders collection:", ElementType.EXAMPLE,
            "db.orders.find().count()", ElementType.DESCRIPTION,
            "The following operation counts the number of the documents in the orders collection with the field ord_dt greater than new Date('01/01/2012') taking into account the effect of the limit(5):",
            ElementType.EXAMPLE, "db.orders.find({\n  ord_dt: { $gt: new Date('01/01/2012') }\n}).limit(5).count(true)")),
            new CompletionEntry("explain", "function", "explain(verbosity?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.explain/", ElementType.DESCRIPTION,
            "Provides information on the query plan for the db.collection.find() method.", ElementType.DESCRIPTION,
            "The following example runs cursor.explain() in \u201cexecutionStats\u201d verbosity mode to return the query planning and execution information for the specified db.collection.find() operation:",
            ElementType.EXAMPLE,
            "db.products.find(\n  { quantity: { $gt: 50 }, category: \"apparel\" }\n).explain(\"executionStats\")")),
            new CompletionEntry("forEach", "function", "forEach(function)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.forEach/", ElementType.DESCRIPTION,
            "Iterates the cursor to apply a JavaScript function to each document from the cursor.", ElementType.DESCRIPTION,
            "The following example invokes the forEach() method on the cursor returned by find() to print the name of each user in the collection:",
            ElementType.EXAMPLE, "db.users.find().forEach(function(myDoc) {\nprint( \"user: \" + myDoc.name );\n});")),
            new CompletionEntry("hasNext", "function", "hasNext()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.hasNext/", ElementType.DESCRIPTION,
            "cursor.hasNext() returns true if the cursor returned by the db.collection.find() query can iterate further to return more documents.")),
            new CompletionEntry("hint", "function", "hint(index)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.hint/", ElementType.DESCRIPTION,
            "Call this method on a query to override MongoDB\u2019s default index selection and query optimization process.",
            ElementType.DESCRIPTION,
            "The following example returns all documents in the collection named users using the index on the age field.",
            ElementType.EXAMPLE, "db.users.find().hint( { age: 1 } )", ElementType.DESCRIPTION,
            "You can also specify the index using the index name:", ElementType.EXAMPLE, "db.users.find().hint( \"age_1\" )")),
            new CompletionEntry("itcount", "function", "itcount()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.itcount/", ElementType.DESCRIPTION,
            "Counts the number of documents remaining in a cursor.")),
            new CompletionEntry[]{new CompletionEntry("limit", "function", "limit(maxNumDocuments)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.limit/", ElementType.DESCRIPTION,
            "Use the limit() method on a cursor to specify the maximum number of documents the cursor will return.",
            ElementType.DESCRIPTION,
            "Use limit() to maximize performance and prevent MongoDB from returning more results than required for processing.")),
            new CompletionEntry("map", "function", "map(function)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.map/", ElementType.DESCRIPTION,
            "Applies function to each document visited by the cursor and collects the return values from successive application into an array.",
            ElementType.EXAMPLE, "db.users.find().map(function(u) {\n  return u.name;\n});")),
            new CompletionEntry("maxScan", "function", "maxScan(maxScan)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.maxScan/", ElementType.DESCRIPTION, "Removed in MongoDB 4.2", ElementType.DESCRIPTION,
            "Specifies a maximum number of documents or index keys the query plan will scan. Once the limit is reached, the query terminates execution and returns the current batch of results.",
            ElementType.DESCRIPTION,
            "Assuming this query were answered with a collection scan, the following limits the number of documents to scan to 5:",
            ElementType.EXAMPLE, "db.collection.find({\n  \"status\" : \"OK\"\n}).maxScan(5)")).editions(new ServerEdition[]{ServerEdition.MONGO})
            .deprecatedVersions(ServerVersion.of(4, 2, 0), null),
            new CompletionEntry("maxTimeMS", "function", "maxTimeMS(timeLimit)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.maxTimeMS/", ElementType.DESCRIPTION,
            "Specifies a cumulative time limit in milliseconds for processing operations on a cursor.",
            ElementType.DESCRIPTION, "The following query specifies a time limit of 50 milliseconds:", ElementType.EXAMPLE,
            "db.collection.find({\n  description: /August [0-9]+, 1969/\n}).maxTimeMS(50)")),
            new CompletionEntry("maxAwaitTimeMS", "function", "maxAwaitTimeMS(timeLimit)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.maxAwaitTimeMS/", ElementType.DESCRIPTION,
            "Specifies the maximum time for the server to wait for new documents that match a tailable cursor query on a capped collection.",
            ElementType.DESCRIPTION,
            "The following example Queries the capped sales collection to find agent Mary Kay's weekly sales totals::",
            ElementType.EXAMPLE,
            "db.sales.find(\n   { agent: \"Mary Kay\" },\n   { _id: 0, agent: 1, weeklyTotal: 1}\n).tailable({ \nawaitData: true \n}).maxAwaitTimeMS(1000)"))
            .versions(null, ServerVersion.of(0, 4, 0)),
            new CompletionEntry("max", "function", "max(<index bounds>)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.max/", ElementType.DESCRIPTION,
            "Specifies the exclusive upper bound for a specific index in order to constrain the results of find(). max() provides a way to specify an upper bound on compound key indexes.",
            ElementType.DESCRIPTION,
            "Using the ordering of { item: 1, type: 1 } index, max() limits the query to the documents that are below the bound of item equal to apple and type equal to jonagold:",
            ElementType.EXAMPLE,
            "db.products.find().max({\n  item: 'apple', type: 'jonagold'\n}).hint({\n  item: 1, type: 1\n})")),
            new CompletionEntry("min", "function", "min(<index bounds>)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.min/", ElementType.DESCRIPTION,
            "Specifies the inclusive lower bound for a specific index in order to constrain the results of find(). min() provides a way to specify lower bounds on compound key indexes.",
            ElementType.DESCRIPTION,
            "Using the ordering of the { item: 1, type: 1 } index, min() limits the query to the documents that are at or above the index key bound of item equal to apple and type equal to jonagold, as in the following:",
            ElementType.EXAMPLE,
            "db.products.find().min({\n  item: 'apple', type: 'jonagold'\n}).hint({\n  item: 1, type: 1\n})")),
            new CompletionEntry("next", "function", "next()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.next/", ElementType.DESCRIPTION,
            "The next document in the cursor returned by the db.collection.find() method.")),
            new CompletionEntry("noCursorTimeout", "function", "noCursorTimeout()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.noCursorTimeout/", ElementType.DESCRIPTION,
            "Instructs the server to avoid closing a cursor automatically after a period of inactivity.")),
            new CompletionEntry("objsLeftInBatch", "function", "objsLeftInBatch()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.objsLeftInBatch/", ElementType.DESCRIPTION,
            "cursor.objsLeftInBatch() returns the number of documents remaining in the current batch.")),
            new CompletionEntry("readConcern", "function", "readConcern(level)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.readConcern/", ElementType.DESCRIPTION,
            "Specify a read concern for the db.collection.find() method.")),
            new CompletionEntry("readPref", "function", "readPref(mode, tagSet?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.readPref/", ElementType.DESCRIPTION,
            "Append readPref() to a cursor to control how the client routes the query to members of the replica set.",
            ElementType.DESCRIPTION,
            "NOTE\n  You must apply readPref() to the cursor before retrieving any documents from the database.")),
            new CompletionEntry("returnKey", "function", "returnKey()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.returnKey/", ElementType.DESCRIPTION,
            "Modifies the cursor to return index keys rather than the documents.")),
            new CompletionEntry("showDiskLoc", "function", "showDiskLoc()"),
            new CompletionEntry("showRecordId", "function", "showRecordId()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.showRecordId/", ElementType.DESCRIPTION,
            "Modifies the output of a query by adding a field $recordId to matching documents. $recordId is the internal key which uniquely identifies a document in a collection.",
            ElementType.DESCRIPTION,
            "The following operation appends the showRecordId() method to the db.collection.find() method in order to include storage engine record information in the matching documents:",
            ElementType.EXAMPLE, "db.collection.find(\n  { a: 1 }\n).showRecordId()")),
            new CompletionEntry("size", "function", "size()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.size/", ElementType.DESCRIPTION,
            "A count of the number of documents that match the db.collection.find() query after applying any cursor.skip() and cursor.limit() methods.")),
            new CompletionEntry("skip", "function", "skip(numDocumentsToSkip)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.skip/", ElementType.DESCRIPTION,
            "Call the cursor.skip() method on a cursor to control where MongoDB begins returning results.",
            ElementType.DESCRIPTION,
            "NOTE\n  You must apply cursor.skip() to the cursor before retrieving any documents from the database.")),
            new CompletionEntry("snapshot", "function", "snapshot()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.snapshot/", ElementType.DESCRIPTION,
            "Append the snapshot() method to a cursor to toggle the \u201csnapshot\u201d mode.", ElementType.DESCRIPTION,
            "This ensures that the query will not return a document multiple times, even if intervening write operations result in a move of the document  due to the growth in document size.")),
            new CompletionEntry("sort", "function", "sort(sort)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.sort/", ElementType.DESCRIPTION,
            "Specifies the order in which the query returns matching documents.", ElementType.DESCRIPTION,
            "The following query specifies a sort on the amount field in descending order.", ElementType.EXAMPLE,
            "db.orders.find().sort({ amount: -1 })", ElementType.DESCRIPTION,
            "The following query specifies the sort order using the fields from an embedded document item. The query sorts first by the category field in ascending order, and then within each category, by the type field in ascending order.",
            ElementType.EXAMPLE, "db.orders.find().sort(\n  { \"item.category\": 1, \"item.type\": 1 }\n)")),
            new CompletionEntry("tailable", "function", "tailable(isAwaitData)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.tailable/", ElementType.DESCRIPTION,
            "Marks the cursor as tailable. A tailable cursor performs a collection scan over a capped collection. It remains open even after reaching the end of the collection. Applications can continue to iterate the tailable cursor as new data is inserted into the collection.",
            ElementType.DESCRIPTION,
            "For use against a capped collection only. Using tailable against a non-capped collection will return an error.")),
            new CompletionEntry("toArray", "function", "toArray()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.toArray/", ElementType.DESCRIPTION,
            "The toArray() method returns an array that contains all the documents from a cursor.", ElementType.DESCRIPTION,
            "The method iterates completely the cursor, loading all the documents into RAM and exhausting the cursor.")),
            new CompletionEntry("allowPartialResults", "function", "allowPartialResults()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.allowPartialResults/", ElementType.DESCRIPTION,
            "When used with db.collection.find() operations against a sharded collection, returns partial results, rather than an error, if one or more queried shards are unavailable.")),
            new CompletionEntry("allowDiskUse", "function", "allowDiskUse()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.allowDiskUse/", ElementType.DESCRIPTION,
            "allowDiskUse() is used to either allow or prohibit writing temporary files on disk when a pipeline stage exceeds the 100 megabyte limit.",
            ElementType.DESCRIPTION,
            "Starting in MongoDB 6.0, operations that require greater than 100 megabytes of memory automatically write data to temporary files by default.",
            ElementType.DESCRIPTION, "allowDiskUse() has the following form:", ElementType.EXAMPLE,
            "db.collection.find(<match>)\n     .sort(<sort>)\n     .allowDiskUse()")).editions(new ServerEdition[]{ServerEdition.MONGOSH})}))
            .put("command-cursor",
            ImmutableList.of(new CompletionEntry("close", "function", "close()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.close/", ElementType.DESCRIPTION,
            "Instructs the server to close a cursor and free associated server resources.", ElementType.DESCRIPTION,
            "The server will automatically close cursors that have no remaining results, as well as cursors that have been idle for a period of time and lack the cursor.noCursorTimeout() option.")),
            new CompletionEntry("forEach", "function", "forEach(function)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.forEach/", ElementType.DESCRIPTION,
            "Iterates the cursor to apply a JavaScript function to each document from the cursor.", ElementType.DESCRIPTION,
            "The following example invokes the forEach() method on the cursor returned by find() to print the name of each user in the collection:",
            ElementType.EXAMPLE, "db.users.find().forEach(function(myDoc) {\nprint( \"user: \" + myDoc.name );\n});")),
            new CompletionEntry("hasNext", "function", "hasNext()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.hasNext/", ElementType.DESCRIPTION,
            "cursor.hasNext() returns true if the cursor returned by the db.collection.find() query can iterate further to return more documents.")),
            new CompletionEntry("itcount", "function", "itcount()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.itcount/", ElementType.DESCRIPTION,
            "Counts the number of documents remaining in a cursor.")),
            new CompletionEntry("next", "function", "next()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.next/", ElementType.DESCRIPTION,
            "The next document in the cursor returned by the db.collection.find() method.")),
            new CompletionEntry("objsLeftInBatch", "function", "objsLeftInBatch()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.objsLeftInBatch/", ElementType.DESCRIPTION,
            "cursor.objsLeftInBatch() returns the number of documents remaining in the current batch.")),
            new CompletionEntry("toArray", "function", "toArray()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.toArray/", ElementType.DESCRIPTION,
            "The toArray() method returns an array that contains all the documents from a cursor.", ElementType.DESCRIPTION,
            "The method iterates completely the cursor, loading all the documents into RAM and exhausting the cursor."))))
            .put("prettyable",
            ImmutableList.of(new CompletionEntry("pretty", "function", "pretty()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "cursor.pretty/", ElementType.DESCRIPTION,
            "Configures the cursor to display results in an easy-to-read format.")))).put("database", MongoShellHelp.DATABASE_METHODS)
            .put("planCache",
            ImmutableList.of(new CompletionEntry("help", "function", "help()").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("listQueryShapes", "function", "listQueryShapes()").editions(new ServerEdition[]{ServerEdition.MONGO})
            .deprecatedVersions(ServerVersion.of(4, 4, 0), null),
            new CompletionEntry("getPlansByQuery", "function", "getPlansByQuery(query, projection?, sort?)")
            .editions(new ServerEdition[]{ServerEdition.MONGO}).deprecatedVersions(ServerVersion.of(4, 4, 0), null),
            new CompletionEntry("clearPlansByQuery", "function", "clearPlansByQuery(query, projection?, sort?)")
            .versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("clear", "function", "clear()").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("list", "function", "list(<pipeline>)")
            .versions(ServerVersion.of(4, 4, 0), ServerVersion.of(0, 3, 1))))
            .put("bulk",
            ImmutableList.of(new CompletionEntry("insert", "function", "insert(document)")
            .versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("find", "function", "find(query)").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("execute", "function", "execute(writeConcern?)").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("getOperations", "function", "getOperations()").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("tojson", "function", "tojson()").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("toString", "function", "toString()").versions(null, ServerVersion.of(0, 2, 2))))
            .put("bulk_find",
            ImmutableList.of(new CompletionEntry("collation", "function", "collation(document)")
            .versions(ServerVersion.of(3, 4, 0), ServerVersion.of(0, 2, 2)),
            new CompletionEntry("removeOne", "function", "removeOne()").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("remove", "function", "remove()").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("replaceOne", "function", "replaceOne(document)").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("updateOne", "function", "updateOne(update)").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("update", "function", "update(update)").versions(null, ServerVersion.of(0, 2, 2)),
            new CompletionEntry("upsert", "function", "upsert()").versions(null, ServerVersion.of(0, 2, 2))))
            .put("bulk_find_upsert",
            ImmutableList.of(new CompletionEntry("update", "function", "update(update)"),
            new CompletionEntry("updateOne", "function", "updateOne(update)"),
            new CompletionEntry("replaceOne", "function", "replaceOne(document)")))
            .put("root.rs",
            ImmutableList.of(new CompletionEntry("add", "function", "add(host, arbiterOnly?)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("addArb", "function", "addArb(host)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("conf", "function", "conf()").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("freeze", "function", "freeze(seconds)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("help", "function", "help()"),
            new CompletionEntry("initiate", "function", "initiate(configuration?)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("printReplicationInfo", "function", "printReplicationInfo()")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("printSlaveReplicationInfo", "function", "printSlaveReplicationInfo()")
            .versions(ServerVersion.of(0, 5, 0), null).deprecatedVersions(ServerVersion.of(4, 4, 1), null)
            .editions(new ServerEdition[]{ServerEdition.MONGO}),
            new CompletionEntry("printSecondaryReplicationInfo", "function", "printSecondaryReplicationInfo()")
            .versions(ServerVersion.of(4, 4, 1), null),
            new CompletionEntry("reconfig", "function", "reconfig(configuration, force?)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("reconfigForPSASet", "function", "reconfigForPSASet( memberIndex, config, options?)")
            .versions(ServerVersion.of(5, 0, 0), null),
            new CompletionEntry("remove", "function", "remove(hostname)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry[]{new CompletionEntry("slaveOk", "function", "slaveOk()"),
            new CompletionEntry("status", "function", "status()").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("stepDown", "function", "stepDown(stepDownSecs?, secondaryCatchUpPeriodSecs?)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("syncFrom", "function", "syncFrom(host)").versions(null, ServerVersion.of(0, 5, 0))}))
            .put("root.sh",
            ImmutableList.of(new CompletionEntry("_adminCommand", "function", "_adminCommand(command, checkMongos)"),
            new CompletionEntry("balancerCollectionStatus", "function", "balancerCollectionStatus(namespace)")
            .versions(ServerVersion.of(4, 4, 0), ServerVersion.of(0, 5, 0)),
            new CompletionEntry("getBalancerLockDetails", "function", "getBalancerLockDetails()"),
            new CompletionEntry("getShardedDataDistribution", "function", "getShardedDataDistribution()",
            docs(DocUrls.AGGREGATION_STAGE_REFERENCE.getUrl() + "shardedDataDistribution/", ElementType.DESCRIPTION,
            "Runs the $shardedDataDistribution aggregation stage and returns a cursor for the result"))
            .editions(new ServerEdition[]{ServerEdition.MONGOSH}).versions(null, ServerVersion.of(1, 6, 0)),
            new CompletionEntry("_checkFullName", "function", "_checkFullName(namespace)"),
            new CompletionEntry("_checkMongos", "function", "_checkMongos()"),
            new CompletionEntry("_lastMigration", "function", "_lastMigration(namespace)"),
            new CompletionEntry("addShard", "function", "addShard(host)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("addShardTag", "function", "addShardTag(shard, tag)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("addShardToZone", "function", "addShardToZone(shard, zone)")
            .versions(ServerVersion.of(3, 4, 0), ServerVersion.of(0, 5, 0)),
            new CompletionEntry("addTagRange", "function", "addTagRange(namespace, min, max, tag)")
            .versions(ServerVersion.of(3, 4, 0), ServerVersion.of(0, 5, 0)),
            new CompletionEntry("enableAutoSplit", "function", "enableAutoSplit()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "enableAutoSplit/", ElementType.DESCRIPTION,
            "Enables the autosplit flag in the config.settings collection. When auto-splitting is enabled for a sharded cluster, MongoDB automatically splits chunks based on the shard key values the chunk represents to keep the chunks from growing too large.",
            ElementType.DESCRIPTION,
            "You can only run sh.enableAutoSplit() from a mongosh session that is connected to a mongos instance."))
            .editions(new ServerEdition[]{ServerEdition.MONGOSH}).versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry[]{new CompletionEntry("disableAutoSplit", "function", "disableAutoSplit()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "disableAutoSplit/", ElementType.DESCRIPTION,
            "Disables the autosplit flag in the config.settings collection. When auto-splitting is enabled for a sharded cluster, MongoDB automatically splits chunks based on the shard key values the chunk represents to keep the chunks from growing too large.",
            ElementType.DESCRIPTION,
            "You can only run sh.disableAutoSplit() from a mongosh session that is connected to a mongos instance."))
            .editions(new ServerEdition[]{ServerEdition.MONGOSH}).versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("updateZoneKeyRange", "function", "updateZoneKeyRange(namespace, min, max, zone)")
            .versions(ServerVersion.of(3, 4, 0), ServerVersion.of(0, 5, 0)),
            new CompletionEntry("removeTagRange", "function", "removeTagRange(namespace, min, max, tag)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("removeRangeFromZone", "function", "removeRangeFromZone(namespace, min, max)")
            .versions(ServerVersion.of(3, 4, 0), ServerVersion.of(0, 5, 0)),
            new CompletionEntry("disableBalancing", "function", "disableBalancing(namespace)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("reshardCollection", "function", "reshardCollection(namespace, key, unique?, options?)",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "reshardCollection/", ElementType.DESCRIPTION,
            "This method changes the shard key for a collection and changes the distribution of your data."))
            .versions(ServerVersion.of(5, 0, 0), ServerVersion.of(0, 14, 0)),
            new CompletionEntry("enableBalancing", "function", "enableBalancing(namespace)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("enableSharding", "function", "enableSharding(database)")
            .versions(null, ServerVersion.of(0, 5, 0)), new CompletionEntry("getBalancerHost", "function", "getBalancerHost()"),
            new CompletionEntry("getBalancerState", "function", "getBalancerState()").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("help", "function", "help()"),
            new CompletionEntry("isBalancerRunning", "function", "isBalancerRunning()").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("moveChunk", "function", "moveChunk(namespace, query, destination)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("removeShardTag", "function", "removeShardTag(shard, tag)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("removeShardFromZone", "function", "removeShardFromZone(shard, zone)")
            .versions(ServerVersion.of(3, 4, 0), ServerVersion.of(0, 5, 0)),
            new CompletionEntry("setBalancerState", "function", "setBalancerState(state)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("shardCollection", "function", "shardCollection(namespace, key, unique?, options?)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("splitAt", "function", "splitAt(namespace, query)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("splitFind", "function", "splitFind(namespace, query)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("startBalancer", "function", "startBalancer(timeout?, interval?)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("status", "function", "status(verbose?)").versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("stopBalancer", "function", "stopBalancer(timeout, interval)")
            .versions(null, ServerVersion.of(0, 5, 0)),
            new CompletionEntry("waitForBalancer", "function", "waitForBalancer(wait?, timeout, interval)"),
            new CompletionEntry("waitForBalancerOff", "function", "waitForBalancerOff(timeout, interval)"),
            new CompletionEntry("waitForDLock", "function", "waitForDLock(lockname, wait?, timeout, interval)"),
            new CompletionEntry("waitForPingChange", "function", "waitForPingChange(activePings, timeout, interval)")}))
            .put("connection",
            ImmutableList.of(new CompletionEntry("getDB", "function", "getDB(database)"),
            new CompletionEntry("getDBNames", "function", "getDBNames()").versions(null, ServerVersion.of(0, 13, 1)),
            new CompletionEntry("getDBs", "function", "getDBs()").versions(null, ServerVersion.of(0, 13, 1)),
            new CompletionEntry("getReadPrefMode", "function", "getReadPrefMode()"),
            new CompletionEntry("getReadPrefTagSet", "function", "getReadPrefTagSet()"),
            new CompletionEntry("setReadPref", "function", "setReadPref(mode, tagSet?)")
            .versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("setReadConcern", "function", "setReadConcern(level)").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("getReadConcern", "function", "getReadConcern()").versions(null, ServerVersion.of(0, 3, 1)),
            new CompletionEntry("setWriteConcern", "function", "setWriteConcern()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "Mongo.setWriteConcern/", ElementType.DESCRIPTION,
            "Sets the write concern for the Mongo() connection object.", ElementType.DESCRIPTION,
            "The command takes the following form:", ElementType.EXAMPLE,
            "db.getMongo().setWriteConcern({   w: <value>,\n   j: <boolean>,\n   wtimeout: <number>\n})"))
            .versions(null, ServerVersion.of(0, 14, 0)),
            new CompletionEntry("getWriteConcern", "function", "getWriteConcern()",
            docs(DocUrls.METHOD_REFERENCE.getUrl() + "Mongo.getWriteConcern/", ElementType.DESCRIPTION,
            "Returns the current write concern for the Mongo() connection object.\n"))
            .versions(null, ServerVersion.of(0, 14, 0)), new CompletionEntry("setSlaveOk", "function", "setSlaveOk()")))
            .put("operators", MongoShellHelp.OPERATORS).put("hashtags", MongoShellHelp.HASHTAGS).build();
}
