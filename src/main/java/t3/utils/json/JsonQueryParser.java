package t3.utils.json;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Reads the JSON parts of a find query typed by the user: filter, projection and sort.
 */
public final class JsonQueryParser {
    private JsonQueryParser() {
    }

    /**
     * Blank text is the empty filter, which matches every document.
     */
    public static Document parseFilter(String json) throws JsonParseException {
        // The filter is never null; projection and sort are null when their text is blank.
        return StringUtils.isBlank(json) ? new Document() : parse(json);
    }

    /**
     * Blank text is no projection (null).
     */
    public static Document parseProjection(String json) throws JsonParseException {
        return StringUtils.isBlank(json) ? null : parse(json);
    }

    /**
     * Blank text is no sort (null).
     */
    public static Document parseSort(String json) throws JsonParseException {
        return StringUtils.isBlank(json) ? null : parse(json);
    }

    /**
     * A filter on documents whose _id matches the regular expression.
     */
    public static Document parsePatternFilter(String regex, boolean ignoreCase) throws JsonParseException {
        try {
            // Checked with Java's pattern syntax before the server sees it, so a bad pattern fails
            // here with a readable message.
            Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new JsonParseException("Invalid regular expression: " + regex, e);
        }
        Document condition = new Document("$regex", regex);
        if (ignoreCase) {
            // The option "i" makes the server match regardless of case.
            condition.append("$options", "i");
        }
        return new Document("_id", condition);
    }

    private static Document parse(String json) throws JsonParseException {
        try {
            return Document.parse(json);
        } catch (RuntimeException e) {
            throw new JsonParseException("Invalid JSON: " + json, e);
        }
    }
}
