/*
 * Records each collection's creation options by namespace and copies them into the replies of
 * listCollections and collStats. MongoDB enforces a validator, expiry or capped size on writes;
 * this code only stores these options and shows them back.
 */
package stubs.mongo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: the options a collection is created with (validator, validation
 * level and action, collation, time series, clustered index, expiry), which the package drops.
 * They are kept by namespace, shown by listCollections and collStats, changed by collMod and gone
 * with the collection; the rest of each command is the package's own.
 */
final class CollectionOptions implements StandInBackend.Command {
    private static final List<String> KEPT = List.of("validator", "validationLevel", "validationAction", "collation",
            "timeseries", "expireAfterSeconds", "clusteredIndex", "capped", "size", "max");

    private final Map<String, Document> options = new ConcurrentHashMap<>();

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        String name = command.keySet().iterator().next();
        Object target = command.get(name);
        String namespace = database + "." + target;
        switch (name) {
        case "collMod":
            if (!options.containsKey(namespace) && !exists(backend, database, String.valueOf(target))) {
                return error(26, "NamespaceNotFound", "ns does not exist: " + namespace);
            }
            options.merge(namespace, kept(command), (old, changes) -> {
                old.putAll(changes);
                return old;
            });
            return new Document("ok", 1.0);
        case "create":
            Document created = backend.runDefault(database, name, command);
            options.put(namespace, kept(command));
            return created;
        case "drop":
            options.remove(namespace);
            return backend.runDefault(database, name, command);
        case "dropDatabase":
            options.keySet().removeIf(key -> key.startsWith(database + "."));
            return backend.runDefault(database, name, command);
        case "collStats":
            Document stats = backend.runDefault(database, name, command);
            stats.put("capped", Boolean.TRUE.equals(options.getOrDefault(namespace, new Document()).get("capped")));
            return stats;
        default: // listCollections
            Document listed = backend.runDefault(database, name, command);
            for (Object entry : (List<?>) ((Document) listed.get("cursor")).get("firstBatch")) {
                Document collection = (Document) entry;
                Document kept = options.get(database + "." + collection.get("name"));
                if (kept != null) {
                    collection.put("options", new Document(kept));
                }
            }
            return listed;
        }
    }

    private static boolean exists(StandInBackend backend, String database, String collection) {
        Document listed = backend.runDefault(database, "listCollections", new Document("listCollections", 1));
        List<Object> names = new ArrayList<>();
        ((List<?>) ((Document) listed.get("cursor")).get("firstBatch")).forEach(c -> names.add(((Document) c).get("name")));
        return names.contains(collection);
    }

    private static Document kept(Document command) {
        Document kept = new Document();
        KEPT.stream().filter(command::containsKey).forEach(key -> kept.put(key, command.get(key)));
        return kept;
    }

    private static Document error(int code, String codeName, String message) {
        Document reply = new Document("ok", 0.0);
        reply.put("errmsg", message);
        reply.put("code", code);
        reply.put("codeName", codeName);
        return reply;
    }
}
