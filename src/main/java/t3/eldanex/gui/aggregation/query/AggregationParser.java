package t3.eldanex.gui.aggregation.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;

import t3.eldanex.gui.aggregation.operators.AggregationStage;
import t3.utils.json.JsonParseException;

/**
 * Reads the text of an aggregation query: a JSON array of stages, each a document with one known
 * stage operator, e.g. [{"$match": {"qty": 1}}, {"$limit": 5}].
 */
public class AggregationParser {
    private final String text;

    public AggregationParser(String text) {
        this.text = text;
    }

    /**
     * @return the stages in order
     * @throws JsonParseException when the text is no array of stages
     */
    public List<Document> parse() throws JsonParseException {
        BsonValue pipeline;
        try {
            // read as a field's value, so that text after the array is an error too
            pipeline = BsonDocument.parse("{\"pipeline\": " + text + "\n}").get("pipeline");
        } catch (RuntimeException e) {
            throw new JsonParseException("The pipeline is not a JSON array of stages: " + e.getMessage(), e);
        }
        if (pipeline == null || !pipeline.isArray()) {
            throw new JsonParseException("The pipeline is not a JSON array of stages", null);
        }
        BsonArray array = pipeline.asArray();
        List<Document> stages = new ArrayList<>();
        // Stage numbers in the messages count from 1, so the first element of the array is "Stage
        // 1".
        for (int i = 0; i < array.size(); i++) {
            BsonValue value = array.get(i);
            // An empty document, or one with two operators such as {"$match": {}, "$limit": 5}, is
            // refused here; an empty array passes the loop and gives an empty list.
            if (!value.isDocument() || value.asDocument().size() != 1) {
                throw new JsonParseException("Stage " + (i + 1) + " must be a document with one operator", null);
            }
            BsonDocument stage = value.asDocument();
            String operator = stage.getFirstKey();
            // The operator must equal a known stage operator name exactly, case included.
            if (Arrays.stream(AggregationStage.values()).noneMatch(known -> known.getOperatorName().equals(operator))) {
                throw new JsonParseException("Stage " + (i + 1) + " has an unknown operator: " + operator, null);
            }
            // Each stage is handed on as a Document, read again from its own JSON.
            stages.add(Document.parse(stage.toJson()));
        }
        return stages;
    }
}
