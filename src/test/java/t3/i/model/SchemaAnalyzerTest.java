/*
 * Checks how SchemaAnalyzer counts fields and types over a set of documents and how the charts and
 * statistics built from those counts come out. analyse() counts each document as an OBJECT child
 * of a root node. SchemaAnalyzer.addDocument walks the document, and computeShares runs once after
 * every document has been added. field() finds a named sub-field across all type children of a
 * node. The first two tests check counts, shares and statistics on hand-written documents, and the
 * last runs each scan mode against a MongoStandIn collection.
 */
package t3.i.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ConnectionEnvironment;
import app.utils.document.FieldType;
import stubs.mongo.MongoStandIn;
import t3.i.chart.ChartSource;
import t3.schema.model.RangeBucket;
import t3.schema.model.stats.StringCounts;
import t3.schema.model.stats.ValueStats;
import t3.utils.gui.chart.SeriesData;

class SchemaAnalyzerTest {

    private static FieldNode analyse(String... documents) {
        // The root has no parent and carries the collection name.
        final FieldNode root = new FieldNode(null, "items");
        for (String document : documents) {
            // Each document raises the root's OBJECT type count, then its fields are added under
            // that type node.
            SchemaAnalyzer.addDocument((ObjectField) root.incrementChild(FieldType.OBJECT), BsonDocument.parse(document));
        }
        // Shares are computed only after all documents are in, because each share divides by
        // totals that are final only then.
        SchemaAnalyzer.computeShares(root);
        return root;
    }

    private static FieldNode field(FieldNode parent, String name) {
        // A field's sub-fields hang under its type nodes, such as b's object type, so every type
        // child's nested fields are searched.
        return parent.getChildren().stream().flatMap(i -> i.getNestedFields().stream())
                .filter(f -> f.getLocalName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void typesAndSharesAreCountedPerFieldPathAndNumbersShareOneNode() {
        // a is int, double, string and null in turn; b is missing from two documents; tags is
        // missing from two.
        final FieldNode root = analyse("{a: 1, b: {c: 'x'}, tags: ['red', 2]}", "{a: 2.5, b: {c: 'y', d: true}}",
                "{a: 'three', tags: []}", "{a: null}");
        assertEquals(4, root.getCount());
        final FieldNode a = field(root, "a");
        // Both number kinds share a single node shown as "...", listed before Null and String.
        assertEquals(List.of("...", "Null", "String"), a.getChildren().stream().map(i -> i.getType().toString()).collect(Collectors.toList()));
        final NumericField numbers = (NumericField) a.getChildren().iterator().next();
        assertEquals(FieldType.MULTIPLE, numbers.getType());
        // Two of the four documents have a number for a (1 and 2.5), so 2 / 4 = 0.5.
        assertEquals(0.5, numbers.getFraction());
        assertEquals(2, numbers.getParts().length);
        // Each number kind comes from one document of four, so 1 / 4 = 0.25.
        assertEquals(0.25, numbers.getParts()[0].getFraction());

        final FieldNode b = field(root, "b");
        // b is set in two of four documents: 0.5.
        assertEquals(0.5, b.getParentShare());
        final FieldNode d = field(b, "d");
        assertEquals(0.5, d.getParentShare());
        // d is in one of the two b objects, giving a parent share of 0.5, and in one of four
        // documents overall, giving 1 / 4.
        assertEquals(1.0 / 4, d.getGlobalShare());
        assertEquals("b.d", d.getFullPath());

        final FieldNode tags = field(root, "tags");
        final ArrayField array = (ArrayField) tags.getChildren().iterator().next();
        // Array elements are fields named by their index, so "1" is the second element.
        final FieldNode second = field(tags, "1");
        assertTrue(second.isArrayElement());
        assertEquals("tags.1", second.getName());
        // tags is set in two documents, but only ['red', 2] has a second element: 1 / 2 = 0.5.
        assertEquals(0.5, second.getParentShare());
        // The array keeps two statistics, for its lengths and for its element types.
        assertEquals(2, array.getStatistics().size(), "lengths and element types");

        // the type chart of b.d: Bool for half of the b objects, "Not set" for the other half
        final List<SeriesData> items = new ArrayList<>();
        ChartSource.collectDistribution(d, items);
        assertEquals(Map.of("Bool", 0.5, ChartSource.NOT_SET_LABEL, 0.5),
                items.stream().collect(Collectors.toMap(i -> i.getKey().toString(), SeriesData::getValue)));
    }

    @Test
    void sampledValuesGiveTopStringsAndValueRanges() {
        // s is a, b, a, a; n is 0, 10, 5, 10.
        final FieldNode root = analyse("{s: 'a', n: 0}", "{s: 'b', n: 10}", "{s: 'a', n: 5}", "{s: 'a', n: 10}");
        final StringCounts strings = (StringCounts) field(root, "s").getChildren().iterator().next().getStatistics().get(0);
        final Iterator<Map.Entry<String, Double>> top = strings.getTopEntries().iterator();
        // a occurs three times and heads the list; b, with one, comes next.
        assertEquals(Map.entry("a", 3.0), top.next());
        assertEquals("b", top.next().getKey());
        assertEquals(4.0, strings.getTotal());

        final ValueStats numbers = (ValueStats) field(root, "n").getChildren().iterator().next().getStatistics().get(0);
        final List<RangeBucket> buckets = numbers.getBuckets().orElseThrow();
        // The range from 0 to 10 is split into ten buckets of width 1.
        assertEquals(10, buckets.size());
        // 0 falls in the first bucket and 5 in the sixth, each one value of four: 0.25.
        assertEquals(0.25, buckets.get(0).getShare());
        assertEquals(0.25, buckets.get(5).getShare());
        // Both 10s land in bucket 9, since the top edge belongs to the last range: 2 / 4 = 0.5.
        assertEquals(0.5, buckets.get(9).getShare(), "the largest value falls in the last range");
        assertEquals("9 - 10", buckets.get(9).getLabel());
    }

    @Test
    void scanModesPickTheDocumentsThroughTheDriver() {
        try (MongoStandIn server = MongoStandIn.start(0); MongoClient client = MongoClients.create(server.getUri())) {
            final List<Document> documents = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                // Ids 0 to 9; ids below 5 get an "early" field and the rest a "late" field, so the
                // field names reveal which end was scanned.
                documents.add(new Document("_id", i).append(i < 5 ? "early" : "late", i));
            }
            client.getDatabase("shop").getCollection("items").insertMany(documents);
            final ConnectionEnvironment connection = new ConnectionEnvironment(UUID.randomUUID(), "local", client);

            // FIRST_DOCS with a limit of 3 reads ids 0, 1 and 2, which all have "early".
            final SchemaAnalysis first = SchemaAnalyzer.analyze(connection, "shop", "items", ScanMode.FIRST_DOCS, 3);
            assertEquals(3, first.getAnalyzedDocuments());
            assertEquals(List.of("_id", "early"), names(first));
            // LAST_DOCS reads ids 7, 8 and 9, which all have "late".
            assertEquals(List.of("_id", "late"), names(SchemaAnalyzer.analyze(connection, "shop", "items", ScanMode.LAST_DOCS, 3)));
            assertEquals(4, SchemaAnalyzer.analyze(connection, "shop", "items", ScanMode.RANDOM_DOCS, 4).getAnalyzedDocuments());
            // ALL_DOCS ignores the limit of 3 and reads all ten documents.
            final SchemaAnalysis all = SchemaAnalyzer.analyze(connection, "shop", "items", ScanMode.ALL_DOCS, 3);
            assertEquals(10, all.getAnalyzedDocuments());
            assertEquals(List.of("10", "3", "0", "2"), all.getSummaryValues());
        }
    }

    /**
     * Lists the top-level field names in the analysis's own order.
     */
    private static List<String> names(SchemaAnalysis analysis) {
        return analysis.getFields().stream().map(FieldNode::getName).collect(Collectors.toList());
    }
}
