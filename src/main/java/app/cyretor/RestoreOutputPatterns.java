package app.cyretor;

import java.util.regex.Pattern;

import t3.utils.output.parsing.OutputPatterns;

class RestoreOutputPatterns extends OutputPatterns {

    private RestoreOutputPatterns() {
    }

    public static final Pattern ERROR_MESSAGE = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>error:\\s*" + ERROR_CODE_PATTERN + "\\s+" +
                    namedGroup(Pattern.compile("(.*?(collection\\s*:?\\s*" + COLLECTION_NAME + "\\s+).*?)|(.*?)"), "errorMessage") + ")\\s*$");

    public static final Pattern PREPARING_COLLECTIONS = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>preparing\\s+collections\\s+to\\s+restore\\s+from)\\s*$");

    public static final Pattern RESTORING_INDEXES = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>restoring\\s+indexes\\s+for\\s+collection\\s+" + COLLECTION_NAME +
                    "\\s+from\\s+metadata\\s*(?<source>.*?))\\s*$");

    public static final Pattern NO_INDEXES_TO_RESTORE = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>no\\s+indexes\\s+to\\s+restore(\\s+for\\s+collection\\s+" +
                    COLLECTION_NAME + ")?)\\s*$");

    public static final Pattern FINISHED_RESTORING = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>finished\\s+restoring\\s+" + COLLECTION_NAME + "\\s+\\(" +
                    DOCUMENT_COUNT + "(,\\s+" + BYTE_SIZE + ")?\\))\\s*$");

    public static final Pattern DOCUMENTS_RESTORED = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>[0-9]+\\s+document\\(s\\)\\s+restored\\s+successfully\\." +
                    "\\s+[0-9]+\\s+document\\(s\\)\\s+failed\\s+to\\s+restore\\.)\\s*$");

    public static final Pattern DONE = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>(?d)one)\\s*$");

    public static final Pattern READING_METADATA = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>reading\\s+metadata\\s+for\\s+" + COLLECTION_NAME +
                    "\\s+from\\s*(?<source>.*?))\\s*$");

    public static final Pattern RESTORING_COLLECTION = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>restoring\\s+" + COLLECTION_NAME + "\\s+from\\s*(?<source>.*?))\\s*$");

    public static final Pattern PROGRESS = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*" + PROGRESS_PREFIX + "\\s+" + COLLECTION_NAME + "\\s+" +
                    namedGroup(NUMBER, "done") + "\\s*" + namedGroup(UNIT, "doneUnit") + "\\s*/" +
                    namedGroup(NUMBER, "total") + "\\s*" + namedGroup(UNIT, "totalUnit") + "\\s*\\(" +
                    namedGroup(NUMBER, "percentage") + "%\\)\\s*$");

    public static final Pattern FAILED = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*Failed:\\s+(?<message>.*?)\\s*$");

    public static final Pattern CLUSTERED_INDEX_UNSUPPORTED = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*Failed:\\s+" + COLLECTION_NAME + ":.*" +
                    "BSON\\s+field\\s+'create.clusteredIndex'\\s+is\\s+an\\s+unknown\\s+field.\\s*$");

    public static final Pattern ASSERTION = Pattern.compile(
            "^\\s*assertion:\\s*(?<message>.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    public static final Pattern DB_COLLECTION_DEPRECATED = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*(?<message>the\\s+--db\\s+and\\s+--collection\\s+args\\s+should\\s+only\\s+be" +
                    "\\s+used\\s+when\\s+restoring\\s+from\\s+a\\s+BSON\\s+file." +
                    "\\s+Other\\s+uses\\s+are\\s+deprecated\\s+and\\s+will\\s+not" +
                    "\\s+exist\\s+in\\s+the\\s+future;\\s+use\\s+--nsInclude\\s+instead)\\s*$");

    public static final Pattern CHECKING_COLLECTION_DATA = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*checking\\s+for\\s+collection\\s+data\\s+in\\s+(?<message>.*?)\\s*$");

    public static final Pattern BUILDING_COLLECTION_LIST = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s*building\\s+a\\s+list\\s+of\\s+collections\\s+(?<message>.*?)\\s*$");

    public static final Pattern BLANK_LINE = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s+$");

    public static final Pattern INDEX_DOCUMENT = Pattern.compile(
            "^\\s*" + LOG_PREFIX + "\\s+index:\\s+&idx.IndexDocument\\{.*\\}$");
}
