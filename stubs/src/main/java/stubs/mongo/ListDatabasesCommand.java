package stubs.mongo;

import java.util.List;

import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: listDatabases with each database's sizeOnDisk and the totalSize,
 * which the package leaves out. A database's size is the BSON size of its documents (the dataSize
 * of its dbStats); the rest of the reply is the package's own.
 */
final class ListDatabasesCommand implements StandInBackend.Command {

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        Document reply = backend.runDefault(database, "listDatabases", command);
        long total = 0;
        for (Object entry : (List<?>) reply.get("databases")) {
            Document listed = (Document) entry;
            String name = (String) listed.get("name");
            long size = ((Number) backend.runDefault(name, "dbStats", new Document("dbStats", 1)).get("dataSize")).longValue();
            // MongoDB reports the storage size on disk instead.
            listed.put("sizeOnDisk", size);
            total += size;
        }
        reply.put("totalSize", total);
        return reply;
    }
}
