/*
 * Builds a per-collection schema summary by reading documents and recording, for each field path,
 * how often each value type occurs. analyze opens a cursor for the chosen scan mode and passes
 * every document to addDocument. addDocument and addValue call each other to descend through
 * nested objects and arrays, and getOrCreateField/getOrCreateElement make each path reuse one node
 * across documents. Only after the cursor is drained does computeShares walk the finished tree
 * from the root down, so every share is based on final counts.
 */
package t3.i.model;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import app.utils.connman.ConnectionEnvironment;
import app.utils.document.FieldType;

/**
 * Reads documents of a collection through the driver and counts, for every field path, the types
 * its values take; numbers, strings and booleans are also sampled.
 */
public final class SchemaAnalyzer {
    private SchemaAnalyzer() {
    }

    /**
     * Analyses the documents that the scan mode picks; limit caps the count for all modes but
     * ALL_DOCS.
     */
    public static SchemaAnalysis analyze(ConnectionEnvironment connection, String database, String collection, ScanMode mode,
            int limit) {
        // Truncated to whole seconds, like the end time passed below, so both timestamps in the
        // analysis have second precision.
        final LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        final MongoCollection<BsonDocument> documents = connection.getDatabase(database).getCollection(collection, BsonDocument.class);
        // Each document is counted under the root's OBJECT instance, so root.getCount() is the
        // figure logged as the number of documents analysed.
        final FieldNode root = new FieldNode(null, collection);
        // The try-with-resources closes the cursor even when reading a document throws; in that
        // case no shares are computed.
        try (MongoCursor<BsonDocument> cursor = open(documents, mode, limit)) {
            while (cursor.hasNext()) {
                addDocument((ObjectField) root.incrementChild(FieldType.OBJECT), cursor.next());
            }
        }
        // Shares are computed only here, once every count is final; running this during the scan
        // would base them on partial totals.
        computeShares(root);
        Logger.info("Analysed {} documents of {}.{}", root.getCount(), database, collection);
        return new SchemaAnalysis(root, mode, database, collection, start, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS),
                System.getProperty("user.name"));
    }

    /**
     * FIRST_DOCS and LAST_DOCS sort on $natural ascending or descending and cap at limit, while
     * RANDOM_DOCS uses a $sample stage whose size is limit. Any other mode reads the whole
     * collection without a cap.
     */
    private static MongoCursor<BsonDocument> open(MongoCollection<BsonDocument> documents, ScanMode mode, int limit) {
        switch (mode) {
            case FIRST_DOCS:
                return documents.find().sort(new BsonDocument("$natural", new BsonInt32(1))).limit(limit).iterator();
            case LAST_DOCS:
                return documents.find().sort(new BsonDocument("$natural", new BsonInt32(-1))).limit(limit).iterator();
            case RANDOM_DOCS:
                return documents.aggregate(List.of(new BsonDocument("$sample", new BsonDocument("size", new BsonInt32(limit))))).iterator();
            default:
                return documents.find().iterator();
        }
    }

    static void addDocument(ObjectField object, BsonDocument document) {
        for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
            // getOrCreateField reuses the node for a key seen in earlier documents, so the same
            // key across documents adds to one field node.
            addValue(object.getOrCreateField(entry.getKey()), entry.getValue());
        }
    }

    private static void addValue(FieldNode field, BsonValue value) {
        // MinKey is 0xFF in BSON and -1 among the field types
        final FieldType type = FieldType.fromMongoTypeId((byte) value.getBsonType().getValue());
        // Picks the instance for this value's type, so a field holding numbers in some documents
        // and strings in others gets one instance per type.
        final InstanceNode instance = field.incrementChild(type);
        switch (type) {
            case OBJECT:
                addDocument((ObjectField) instance, value.asDocument());
                break;
            case ARRAY:
                final BsonArray array = value.asArray();
                // The whole array is recorded first. Then at most ArrayField.MAX_ELEMENTS elements
                // are visited, each under a node for its index, so index i collects element i from
                // every document. For example, [1, "a"] and [2] give index 0 two numbers and index
                // 1 one string.
                instance.addValue(array);
                for (int i = 0; i < Math.min(array.size(), ArrayField.MAX_ELEMENTS); i++) {
                    addValue(((ArrayField) instance).getOrCreateElement(i), array.get(i));
                }
                break;
            default:
                // Every type other than objects and arrays is recorded as a plain value.
                instance.addValue(plainValue(value));
        }
    }

    /**
     * Strings, numbers and booleans as Java values; any other value as it is.
     */
    private static Object plainValue(BsonValue value) {
        // DECIMAL128 unwraps to its Decimal128 value. Types not listed here, such as dates or ids,
        // stay BsonValue instances.
        switch (value.getBsonType()) {
            case STRING:
                return value.asString().getValue();
            case INT32:
                return value.asInt32().getValue();
            case INT64:
                return value.asInt64().getValue();
            case DOUBLE:
                return value.asDouble().getValue();
            case DECIMAL128:
                return value.asDecimal128().getValue();
            case BOOLEAN:
                return value.asBoolean().getValue();
            default:
                return value;
        }
    }

    /**
     * Works out the shares top down, since each node's share of all documents builds on its
     * parent's.
     */
    static void computeShares(FieldNode field) {
        // The field's own shares come before its instances', and each instance's before the fields
        // nested in it, because each global share builds on the one above it.
        field.computeShares();
        field.computeGlobalShare();
        for (InstanceNode instance : field.getChildren()) {
            instance.computeShares();
            instance.computeGlobalShare();
            instance.getNestedFields().forEach(SchemaAnalyzer::computeShares);
        }
    }
}
