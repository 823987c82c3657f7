package t3.utils.explain;

import org.bson.Document;

import t3.utils.settings.Settings;

/**
 * The reply of an explain command, read under the program's settings.
 */
public class ExplainResult {
    private final Document result;
    private final Settings settings;

    private ExplainResult(Document result, Settings settings) {
        this.result = result;
        this.settings = settings;
    }

    /**
     * Only keeps the reply and the settings; nothing is read from them here.
     */
    public static ExplainResult fromCommandResult(Document result, Settings settings) {
        return new ExplainResult(result, settings);
    }
}
