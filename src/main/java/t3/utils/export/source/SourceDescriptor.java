/*
 * Holds a saved connection's id and name with a database, a collection and their qualifiers, and
 * turns them into and back from a raw map of strings. toMap also writes a type entry that fromMap
 * does not read, and writes the id as its UUID string. fromMap parses that string back, so a
 * missing id throws a NullPointerException and a malformed one throws an IllegalArgumentException.
 * isValid asks the connection manager for the id on each call rather than keeping the answer.
 */
package t3.utils.export.source;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.utils.connman.ConnectionManager;

/**
 * A saved connection, with the database and collection in it, that data is read from. The id is
 * the connection's id.
 */
public class SourceDescriptor {
    private final UUID id;
    private final String connectionName;
    private final String database;
    private final String collection;
    private final String databaseQualifier;
    private final String collectionQualifier;

    public SourceDescriptor(UUID id, String connectionName, String database, String collection,
            String databaseQualifier, String collectionQualifier) {
        this.id = id;
        this.connectionName = connectionName;
        this.database = database;
        this.collection = collection;
        this.databaseQualifier = databaseQualifier;
        this.collectionQualifier = collectionQualifier;
    }

    /**
     * Any key other than id may be absent, which leaves that field null; a value that is not a
     * String makes its cast throw.
     */
    static SourceDescriptor fromMap(Map map) {
        return new SourceDescriptor(UUID.fromString((String) map.get("id")), (String) map.get("connectionName"),
                (String) map.get("database"), (String) map.get("collection"), (String) map.get("databaseQualifier"),
                (String) map.get("collectionQualifier"));
    }

    public Map toMap() {
        Map map = new HashMap();
        // Stored as the enum name, the form in which SourceType values are kept, so a reader can
        // pick the type before rebuilding from the map.
        map.put("type", SourceType.CONNECTION.name());
        map.put("id", id.toString());
        map.put("connectionName", connectionName);
        map.put("database", database);
        map.put("collection", collection);
        map.put("databaseQualifier", databaseQualifier);
        map.put("collectionQualifier", collectionQualifier);
        return map;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Whether the connection is still among the saved ones.
     */
    public boolean isValid() {
        return ConnectionManager.getInstance().getConnection(id) != null;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public String getDatabaseQualifier() {
        return databaseQualifier;
    }

    public String getCollectionQualifier() {
        return collectionQualifier;
    }
}
