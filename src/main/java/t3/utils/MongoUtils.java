/*
 * Converts driver documents to JSON and rebuilds the collation a collection was created with.
 * collation() finds the collection's listed options, strips the server-added version and hands the
 * rest to parseCollation(), which maps each key onto a driver Collation.Builder. Any document
 * parseCollation() cannot read is reported by collation() as a warning and a null result, the same
 * answer as for a collection without a collation. toJson() and the error messages share one
 * relaxed JSON setting, and nullToEmpty() lets both take a null document.
 */
package t3.utils;

import com.mongodb.client.MongoClient;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.pmw.tinylog.Logger;

import t3.utils.connman.metadata.ConnectionMetadata;

/**
 * Helpers for driver documents.
 */
public final class MongoUtils {
    /**
     * Relaxed mode writes numbers and dates in their readable form rather than as typed wrappers,
     * so messages stay short.
     */
    private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED)
            .build();

    private MongoUtils() {
    }

    public static Document nullToEmpty(Document document) {
        return document == null ? new Document() : document;
    }

    /**
     * The document as relaxed extended JSON; null gives "{}".
     */
    public static String toJson(Document document) {
        return nullToEmpty(document).toJson(JSON_SETTINGS);
    }

    /**
     * The collation the collection was created with, or null when it has none or is not listed.
     */
    public static Collation collation(MongoClient client, String database, String collection) {
        // A collection that is not listed gives empty options, so it ends in the null return below
        // like one without a collation. The options are passed through JSON so that they can be
        // read as a plain Document.
        Document options = ConnectionMetadata.findCollection(client.getDatabase(database), collection)
                .map(info -> Document.parse(info.collectionOptions.toJson()))
                .orElseGet(Document::new);
        Document collation = options.get("collation", Document.class);
        if (collation == null) {
            return null;
        }
        // the server adds the version of its collation library, which no collation is created with
        collation.remove("version");
        try {
            return parseCollation(collation);
        } catch (CollationParseException e) {
            // The failure is logged and swallowed, so callers get null and cannot tell an
            // unreadable collation from none.
            Logger.warn(e, "The collation of {0}.{1} cannot be read", database, collection);
            return null;
        }
    }

    /**
     * Reads a collation document as the server takes it, e.g. {locale: "en", strength: 2}.
     */
    public static Collation parseCollation(Document document) throws CollationParseException {
        // A missing or non-string locale fails first; for a null document the message shows "{}".
        if (document == null || !(document.get("locale") instanceof String)) {
            throw new CollationParseException("A collation needs a locale: " + toJson(document));
        }
        try {
            // The locale is set before the loop, which therefore skips that key. E.g. {locale:
            // "en", strength: 2} gives locale "en" and secondary strength.
            Collation.Builder builder = Collation.builder().locale(document.getString("locale"));
            for (String key : document.keySet()) {
                Object value = document.get(key);
                switch (key) {
                case "locale":
                    break;
                case "caseLevel":
                    builder.caseLevel((Boolean) value);
                    break;
                case "caseFirst":
                    builder.collationCaseFirst(CollationCaseFirst.fromString((String) value));
                    break;
                case "strength":
                    // Strength is read through Number so that an Int32, Int64 or Double from
                    // parsing is accepted.
                    builder.collationStrength(CollationStrength.fromInt(((Number) value).intValue()));
                    break;
                case "numericOrdering":
                    builder.numericOrdering((Boolean) value);
                    break;
                case "alternate":
                    builder.collationAlternate(CollationAlternate.fromString((String) value));
                    break;
                case "maxVariable":
                    builder.collationMaxVariable(CollationMaxVariable.fromString((String) value));
                    break;
                case "normalization":
                    builder.normalization((Boolean) value);
                    break;
                case "backwards":
                    builder.backwards((Boolean) value);
                    break;
                default:
                    // Any key not handled above, including a version key left in the document,
                    // stops the parse; this exception is not caught below and keeps its own
                    // message.
                    throw new CollationParseException("Unknown collation option '" + key + "'");
                }
            }
            return builder.build();
        } catch (ClassCastException | IllegalArgumentException e) {
            throw new CollationParseException("Invalid collation: " + toJson(document), e);
        }
    }
}
