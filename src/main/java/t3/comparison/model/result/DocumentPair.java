package t3.comparison.model.result;

import org.bson.Document;

/**
 * The source and the target document of one record; null on a side where the record is missing.
 */
public class DocumentPair {
    /**
     * A null source with a target gives ONLY_IN_TARGET in toResult. Both null gives MISSING.
     */
    public final Document source;
    public final Document target;

    public DocumentPair(Document source, Document target) {
        this.source = source;
        this.target = target;
    }
}
