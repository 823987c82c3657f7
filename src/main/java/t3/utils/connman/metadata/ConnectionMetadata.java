package t3.utils.connman.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bson.BsonDocument;

import com.mongodb.client.MongoDatabase;

import app.utils.connman.ConnectionEnvironment;

/**
 * Reads what the server says about the collections of a connection.
 */
public class ConnectionMetadata {

    public List<CollectionInfo> listCollections(ConnectionEnvironment connection, String database) {
        return listCollections(connection.getDatabase(database));
    }

    /**
     * The collections of the database with their options; a collection created without options has
     * an empty options document.
     */
    public static List<CollectionInfo> listCollections(MongoDatabase database) {
        List<CollectionInfo> collections = new ArrayList<>();
        for (BsonDocument entry : database.listCollections(BsonDocument.class)) {
            // getString throws when an entry has no string "name", so one such entry stops the
            // whole listing.
            collections.add(new CollectionInfo(entry.getString("name").getValue(),
                    entry.getDocument("options", new BsonDocument())));
        }
        return collections;
    }

    public static Optional<CollectionInfo> findCollection(MongoDatabase database, String collection) {
        // Lists every collection and matches the exact, case-sensitive name. Empty when nothing
        // matches.
        return listCollections(database).stream().filter(info -> info.name.equals(collection)).findFirst();
    }
}
