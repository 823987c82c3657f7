package stubs.mongo;

import java.util.Collection;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.exception.BadValueException;

/**
 * Part of the MongoDB stand-in: the database profiler. The "profile" command reads and sets the
 * level, slowms and filter of one database; while the level is above 0, the commands run on that
 * database are written to its system.profile collection (level 2: all of them; level 1: those that
 * match the filter, or without a filter those slower than slowms).
 */
final class ProfileCommand implements StandInBackend.Command {
    static final String PROFILE_COLLECTION = "system.profile";

    /**
     * Settings are kept per database, slowms included, whereas MongoDB holds one slowms for all
     * databases.
     */
    private final Map<String, Settings> settings = new ConcurrentHashMap<>();

    private static final class Settings {
        int level;
        int slowms = 100;
        double sampleRate = 1.0;
        Document filter;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        Settings current = settings.computeIfAbsent(database, name -> new Settings());
        Document reply = new Document("was", current.level)
                .append("slowms", current.slowms)
                .append("sampleRate", current.sampleRate);
        if (current.filter != null) {
            reply.append("filter", current.filter);
        }
        int level = ((Number) command.get("profile")).intValue();
        if (level >= 0) {
            if (level > 2) {
                throw new BadValueException("Bad profiling level: " + level);
            }
            current.level = level;
            // A sampleRate in the command is ignored and the reply always shows 1.0, while MongoDB
            // sets and applies it.
            if (command.get("slowms") instanceof Number) {
                current.slowms = ((Number) command.get("slowms")).intValue();
            }
            if (command.containsKey("filter")) {
                Object filter = command.get("filter");
                // "unset" or null clears the filter
                current.filter = filter instanceof Document ? (Document) filter : null;
            }
        }
        return reply.append("ok", 1.0);
    }

    /**
     * Writes one entry for a command that ran on the database, when its level asks for it.
     */
    void record(StandInBackend backend, String database, String name, Document command, Document reply, long startNanos) {
        Settings current = settings.get(database);
        Object target = command.get(name);
        if (current == null || current.level == 0 || "profile".equals(name) || PROFILE_COLLECTION.equals(target)) {
            return;
        }
        long millis = (System.nanoTime() - startNanos) / 1_000_000;
        // an _id, as a read of the collection before the first entry may have created it with an _id index
        Document entry = new Document("_id", new ObjectId())
                .append("op", operationOf(name))
                .append("ns", target instanceof String ? database + "." + target : database + ".$cmd")
                .append("command", withoutDriverFields(command));
        MongoDatabase db = backend.resolveDatabase(database);
        // Each find, count and aggregate is reported as a scan of the whole collection, while
        // MongoDB reports the plan and documents it actually used.
        if (target instanceof String && ("find".equals(name) || "count".equals(name) || "aggregate".equals(name))) {
            MongoCollection<?> collection = db.resolveCollection((String) target, false);
            int examined = collection == null ? 0 : collection.count();
            int returned = returnedCount(reply);
            entry.append("docsExamined", examined)
                    .append("nreturned", returned)
                    .append("planSummary", "COLLSCAN")
                    .append("execStats", new Document("stage", "COLLSCAN")
                            .append("nReturned", returned)
                            .append("docsExamined", examined));
        }
        entry.append("millis", (int) millis).append("ts", Instant.now()).append("client", "127.0.0.1");
        boolean wanted = current.level == 2
                || (current.filter != null ? new DefaultQueryMatcher().matches(entry, current.filter) : millis >= current.slowms);
        if (wanted) {
            MongoCollection<?> profile = db.resolveCollection(PROFILE_COLLECTION, false);
            if (profile == null) {
                profile = db.createCollectionOrThrowIfExists(PROFILE_COLLECTION);
            }
            profile.addDocument(entry);
        }
    }

    private static String operationOf(String command) {
        switch (command) {
            case "find":
                return "query";
            case "insert":
                return "insert";
            case "update":
                return "update";
            case "delete":
                return "remove";
            case "getMore":
                return "getmore";
            default:
                return "command";
        }
    }

    private static Document withoutDriverFields(Document command) {
        Document copy = new Document();
        command.forEach((key, value) -> {
            if (!key.startsWith("$") && !"lsid".equals(key) && !"txnNumber".equals(key)) {
                copy.append(key, value);
            }
        });
        return copy;
    }

    private static int returnedCount(Document reply) {
        if (reply.get("cursor") instanceof Document) {
            Object batch = ((Document) reply.get("cursor")).get("firstBatch");
            return batch instanceof Collection ? ((Collection<?>) batch).size() : 0;
        }
        return reply.get("n") instanceof Number ? ((Number) reply.get("n")).intValue() : 0;
    }
}
