/*
 * Checks that AggregationParser accepts only a JSON array of stage documents, each with exactly
 * one known operator and no text after the closing bracket, and that it throws JsonParseException
 * for anything else.
 */
package t3.eldanex.gui.aggregation.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import t3.utils.json.JsonParseException;

class AggregationParserTest {

    @Test
    void aPipelineIsAnArrayOfDocumentsWithOneKnownOperatorAndNothingAfterIt() throws Exception {
        // The stages keep their order, so index 1 is the limit stage.
        assertEquals(new Document("$limit", 5), new AggregationParser("[{\"$match\": {}}, {\"$limit\": 5}]").parse().get(1));
        assertEquals(0, new AggregationParser("[]").parse().size());
        // Each rejected input breaks one rule: a second array after the first, a bare document, a
        // misspelt operator, two operators in one stage, and a number as a stage.
        assertThrows(JsonParseException.class, () -> new AggregationParser("[][{\"$limit\": 5}]").parse());
        assertThrows(JsonParseException.class, () -> new AggregationParser("{\"$limit\": 5}").parse());
        assertThrows(JsonParseException.class, () -> new AggregationParser("[{\"$limmit\": 5}]").parse());
        assertThrows(JsonParseException.class, () -> new AggregationParser("[{\"$match\": {}, \"$limit\": 5}]").parse());
        assertThrows(JsonParseException.class, () -> new AggregationParser("[5]").parse());
    }
}
