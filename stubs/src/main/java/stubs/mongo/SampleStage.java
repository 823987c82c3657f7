package stubs.mongo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: the $sample stage at the head of an aggregate pipeline. The
 * package's own one sorts by a fresh random number at each comparison, which fails on more than a
 * few dozen documents; here the stage picks that many documents at random and becomes a $match on
 * their _ids. Any other pipeline is the package's own.
 */
final class SampleStage implements StandInBackend.Command {
    private final Random random = new Random();

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        List<?> pipeline = (List<?>) command.get("pipeline");
        Object target = command.get("aggregate");
        if (pipeline == null || pipeline.isEmpty() || !(target instanceof String)
                || !((Document) pipeline.get(0)).containsKey("$sample")) {
            return backend.runDefault(database, "aggregate", command);
        }
        int size = ((Number) ((Document) ((Document) pipeline.get(0)).get("$sample")).get("size")).intValue();
        List<Object> ids = new ArrayList<>();
        MongoDatabase db = backend.resolveDatabase(database);
        MongoCollection<?> collection = db.resolveCollection((String) target, false);
        if (collection != null) {
            collection.queryAll().forEach(document -> ids.add(document.get("_id")));
        }
        Collections.shuffle(ids, random);
        List<Object> stages = new ArrayList<>(pipeline);
        // The picked documents come back in collection order, where a MongoDB server's $sample
        // gives them in random order.
        stages.set(0, new Document("$match", new Document("_id", new Document("$in", ids.subList(0, Math.min(size, ids.size()))))));
        Document changed = new Document(command);
        changed.put("pipeline", stages);
        return backend.runDefault(database, "aggregate", changed);
    }
}
