package t3.utils.tooloutput.patterns;

import java.util.regex.Pattern;

/**
 * Pieces of the lines that the database tools (mongodump, mongorestore) print, to be put together
 * into the patterns of one tool's messages. A line starts with a timestamp and a tab:
 * "2024-05-01T10:00:00.000+0000	done dumping shop.orders (12 documents)".
 */
public class ToolOutputPatterns {
    /**
     * Matches "2024-05-01T10:00:00.000+0000"; the fraction, the zone and the colon inside the zone
     * are all optional.
     */
    public static final Pattern linePrefixPattern = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");
    public static final Pattern integerPattern = Pattern.compile("\\d+");
    public static final Pattern decimalPattern = Pattern.compile("\\d+(\\.\\d+)?");
    public static final Pattern progressBarPattern = Pattern.compile("\\[[#.]*\\]");
    /**
     * The database part stops at the first dot and the collection takes the rest, dots included:
     * "a.b.c" gives db "a", collection "b.c".
     */
    public static final Pattern namespacePattern = Pattern.compile("(?<db>[^\\s.]+)\\.(?<collection>\\S+)");
    public static final Pattern databasePattern = Pattern.compile("(?<db>\\S+)");
    public static final Pattern docCountPattern = Pattern.compile("(?<numOfDocs>\\d+)\\s+documents?");
    /**
     * A size with its unit, or a count with its noun: "1.5KB", "0 failures".
     */
    public static final Pattern byteSizePattern = Pattern.compile("\\d+(\\.\\d+)?\\s*[A-Za-z]+");
    public static final Pattern unitPattern = Pattern.compile("B|KB|MB|GB|TB");
    public static final Pattern errorCodePattern = Pattern.compile("(?<errorCode>E?\\d+)");
    public static final Pattern errorPattern = Pattern.compile(
            "^\\s*(" + linePrefixPattern + ")?\\s*Failed:\\s*(?<error>.*?)\\s*$");
    public static final Pattern unexpectedErrorPattern = Pattern.compile("^\\s*(panic|fatal error):");

    protected ToolOutputPatterns() {
    }

    /**
     * The pattern as a named group, to be put into a larger pattern.
     */
    public static String namedGroup(Pattern pattern, String name) {
        // The name must be a valid group name and unique within the larger pattern.
        return "(?<" + name + ">" + pattern + ")";
    }
}
