/*
 * Regular expressions that recognise single lines of a restore tool's console output, so a caller
 * can sort each line into an event such as progress, a finished collection, a warning or a
 * failure. All patterns except ASSERTION start with `^\s*` and the inherited linePrefixPattern.
 * Most of them capture the readable text in a group named "message", and they take namespace,
 * count, size and number groups from fragments inherited from ToolOutputPatterns. Each pattern is
 * anchored at both ends, so it must match the whole line.
 */
package app.cyretor;

import java.util.regex.Pattern;

import t3.utils.tooloutput.patterns.ToolOutputPatterns;

class RestoreOutputPatterns extends ToolOutputPatterns {

    /**
     * The class holds only static patterns, so the private constructor stops anyone from creating
     * an instance.
     */
    private RestoreOutputPatterns() {
    }

    /**
     * The lazy alternation in "errorMessage" tries the branch containing "collection", with an
     * optional colon and a namespace, before the catch-all `(.*?)`. The namespace groups are
     * therefore filled only when the text names a collection.
     */
    public static final Pattern ERROR_MESSAGE = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>error:\\s*" + errorCodePattern + "\\s+" +
                    namedGroup(Pattern.compile("(.*?(collection\\s*:?\\s*" + namespacePattern + "\\s+).*?)|(.*?)"), "errorMessage") + ")\\s*$");

    public static final Pattern PREPARING_COLLECTIONS = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>preparing\\s+collections\\s+to\\s+restore\\s+from)\\s*$");

    public static final Pattern RESTORING_INDEXES = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>restoring\\s+indexes\\s+for\\s+collection\\s+" + namespacePattern +
                    "\\s+from\\s+metadata\\s*(?<source>.*?))\\s*$");

    public static final Pattern NO_INDEXES_TO_RESTORE = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>no\\s+indexes\\s+to\\s+restore(\\s+for\\s+collection\\s+" +
                    namespacePattern + ")?)\\s*$");

    /**
     * The comma and byte-size part inside the parentheses is optional, so the line matches with
     * only a document count or with a count followed by a size.
     */
    public static final Pattern FINISHED_RESTORING = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>finished\\s+restoring\\s+" + namespacePattern + "\\s+\\(" +
                    docCountPattern + "(,\\s+" + byteSizePattern + ")?\\))\\s*$");

    /**
     * Both counts are matched as bare digits with no named groups, so only the whole "message"
     * text can be read from a match.
     */
    public static final Pattern DOCUMENTS_RESTORED = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>[0-9]+\\s+document\\(s\\)\\s+restored\\s+successfully\\." +
                    "\\s+[0-9]+\\s+document\\(s\\)\\s+failed\\s+to\\s+restore\\.)\\s*$");

    public static final Pattern DONE = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>done)\\s*$");

    public static final Pattern READING_METADATA = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>reading\\s+metadata\\s+for\\s+" + namespacePattern +
                    "\\s+from\\s*(?<source>.*?))\\s*$");

    public static final Pattern RESTORING_COLLECTION = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>restoring\\s+" + namespacePattern + "\\s+from\\s*(?<source>.*?))\\s*$");

    /**
     * PROGRESS has no "message" group. It exposes the progress bar and namespace, plus "done",
     * "doneUnit", "total", "totalUnit" and "percentage", for example 1.5 MB/3.0 MB (50.0%).
     */
    public static final Pattern PROGRESS = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*" + progressBarPattern + "\\s+" + namespacePattern + "\\s+" +
                    namedGroup(decimalPattern, "done") + "\\s*" + namedGroup(unitPattern, "doneUnit") + "\\s*/" +
                    namedGroup(decimalPattern, "total") + "\\s*" + namedGroup(unitPattern, "totalUnit") + "\\s*\\(" +
                    namedGroup(decimalPattern, "percentage") + "%\\)\\s*$");

    /**
     * FAILED accepts any text after "Failed:", so every line that matches
     * CLUSTERED_INDEX_UNSUPPORTED also matches this pattern. The order in which callers try the
     * two patterns decides which one is reported.
     */
    public static final Pattern FAILED = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*Failed:\\s+(?<message>.*?)\\s*$");

    public static final Pattern CLUSTERED_INDEX_UNSUPPORTED = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*Failed:\\s+" + namespacePattern + ":.*" +
                    "BSON\\s+field\\s+'create.clusteredIndex'\\s+is\\s+an\\s+unknown\\s+field.\\s*$");

    /**
     * ASSERTION is the only pattern without the line prefix and the only case-insensitive one, so
     * "Assertion:" and "ASSERTION:" both match.
     */
    public static final Pattern ASSERTION = Pattern.compile(
            "^\\s*assertion:\\s*(?<message>.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    public static final Pattern DB_COLLECTION_DEPRECATED = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*(?<message>the\\s+--db\\s+and\\s+--collection\\s+args\\s+should\\s+only\\s+be" +
                    "\\s+used\\s+when\\s+restoring\\s+from\\s+a\\s+BSON\\s+file." +
                    "\\s+Other\\s+uses\\s+are\\s+deprecated\\s+and\\s+will\\s+not" +
                    "\\s+exist\\s+in\\s+the\\s+future;\\s+use\\s+--nsInclude\\s+instead)\\s*$");

    public static final Pattern CHECKING_COLLECTION_DATA = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*checking\\s+for\\s+collection\\s+data\\s+in\\s+(?<message>.*?)\\s*$");

    public static final Pattern BUILDING_COLLECTION_LIST = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s*building\\s+a\\s+list\\s+of\\s+collections\\s+(?<message>.*?)\\s*$");

    /**
     * At least one whitespace character must follow the prefix. A line made of the prefix alone,
     * with nothing after it, does not count as blank.
     */
    public static final Pattern BLANK_LINE = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s+$");

    /**
     * The braces are matched greedily up to the last "}" on the line, so the index document text
     * can contain nested braces.
     */
    public static final Pattern INDEX_DOCUMENT = Pattern.compile(
            "^\\s*" + linePrefixPattern + "\\s+index:\\s+&idx.IndexDocument\\{.*\\}$");
}
