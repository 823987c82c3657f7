package t3.utils.registry.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.ConnectionEnvironment;
import stubs.mongo.MongoStandIn;

class FindQueryTest {
    private static MongoStandIn server;
    private static MongoClient client;
    private static ConnectionEnvironment env;

    @BeforeAll
    static void start() {
        server = MongoStandIn.start(0);
        client = MongoClients.create(server.getUri());
        env = new ConnectionEnvironment(UUID.randomUUID(), "local", client);
        List<Document> docs = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // With qty = 10 × id, the filter qty < 50 matches ids 1 to 4, qty > 50 matches ids 6
            // to 10, and qty >= 30 matches ids 3 to 10, which is eight documents.
            docs.add(new Document("_id", i).append("qty", i * 10));
        }
        client.getDatabase("shop").getCollection("stock").insertMany(docs);
    }

    @AfterAll
    static void stop() {
        // The client is closed before the server it is connected to.
        client.close();
        server.close();
    }

    private static List<Object> ids(FindQuery query, int offset) {
        List<Object> ids = new ArrayList<>();
        // open yields plain objects, so each one is cast to Document to read its _id.
        query.open(offset).forEach(doc -> ids.add(((Document) doc).get("_id")));
        return ids;
    }

    @Test
    void aFilterGivenAfterModifiersReplacesTheCommandAndTheQueryRuns() {
        FindQuery query = FindQuery.withConnection(env, "shop", "stock");
        // Sorting by qty descending with a limit of 3 over ids 1 to 4 leaves 4, 3 and 2.
        query.sort(new Document("qty", -1)).limit(3).filter(new Document("qty", new Document("$lt", 50)));

        // Sort, limit and filter make three options.
        assertEquals(3, query.optionCount());
        assertTrue(query.getCommandOption().isFind());
        assertEquals("{\"qty\": {\"$lt\": 50}}", query.getFilterText());
        assertEquals(List.of(4, 3, 2), ids(query, 0));

        // The count stays at 3 after a second filter, so the new filter replaces the old one
        // rather than adding to it; qty > 50 keeps ids 6 to 10, and with the sort and limit that
        // gives 10, 9, 8.
        query.filter(new Document("qty", new Document("$gt", 50)));
        assertEquals(3, query.optionCount());
        assertEquals(List.of(10, 9, 8), ids(query, 0));
        // a page further down keeps to the limit of the query
        assertEquals(List.of(9, 8), ids(query, 1));
        // a page at the limit is empty
        assertEquals(List.of(), ids(query, 3));
    }

    @Test
    void countsWithAndWithoutFilter() {
        assertEquals(10, FindQuery.withConnection(env, "shop", "stock").count(0));

        FindQuery query = FindQuery.withConnection(env, "shop", "stock");
        query.filter(new Document("qty", new Document("$gte", 30)));
        // Ids 3 to 10 match qty >= 30, which is 8 documents.
        assertEquals(8, query.count(0));
        // skip and limit return the query itself, so they chain; skipping 3 of the 8 leaves 5, and
        // a limit of 2 then caps the count at 2.
        assertEquals(5, query.skip(3).count(0));
        assertEquals(2, query.limit(2).count(0));
    }

    @Test
    void aQueryWithNoOptionsIsTheImpliedFind() {
        FindQuery query = FindQuery.of("shop", "stock");
        // A null collation does not count as an option, because hasNoOptions still holds
        // afterwards.
        query.collation(null);
        assertTrue(query.hasNoOptions());
        assertEquals("shop.stock.find()", query.toString());
        assertEquals("{}", query.getFilterText());
    }
}
