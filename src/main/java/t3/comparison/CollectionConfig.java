/*
 * An immutable value naming a connection id, a database and a collection, with equality and
 * hashing over all three. It round-trips through a map. toMap writes the id as text, and
 * fromMapStrict checks the keys and parses the id back. fromMap takes the id from the caller
 * instead of the map.
 */
package t3.comparison;

import com.google.common.collect.Sets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import t3.utils.settings.SetDifferences;

/**
 * One side of a comparison: a collection of a database on a saved connection.
 */
public class CollectionConfig {
    private final UUID connectionId;
    private final String databaseName;
    private final String collectionName;

    public CollectionConfig(UUID connectionId, String databaseName, String collectionName) {
        this.connectionId = connectionId;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public Map toMap() {
        Map map = new LinkedHashMap();
        // The UUID is stored as text, and a null id stays null rather than becoming the text
        // "null".
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("databaseName", databaseName);
        map.put("collectionName", collectionName);
        return map;
    }

    /**
     * Reads the names from the map; the connection is the one given.
     */
    public static CollectionConfig fromMap(Map map, UUID connectionId) {
        // Absent names come back null rather than raising an error. A value that is not a String
        // fails the cast with ClassCastException.
        return new CollectionConfig(connectionId, (String) map.get("databaseName"), (String) map.get("collectionName"));
    }

    /**
     * Requires every key that toMap writes.
     */
    public static CollectionConfig fromMapStrict(Map map) throws IllegalStateException {
        // Whatever the difference reports as missing is named in the exception, so no config is
        // built from a partial map.
        Set missing = SetDifferences.difference(Sets.newHashSet("connectionId", "databaseName", "collectionName"), map);
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Collection config has missing fields: " + missing);
        }
        String connectionId = (String) map.get("connectionId");
        // A null id passes through as null, while a malformed one makes UUID.fromString throw
        // IllegalArgumentException.
        return fromMap(map, connectionId == null ? null : UUID.fromString(connectionId));
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null and lets a subclass compare equal on the same three values.
        if (!(o instanceof CollectionConfig)) {
            return false;
        }
        CollectionConfig that = (CollectionConfig) o;
        return Objects.equals(connectionId, that.connectionId) && Objects.equals(databaseName, that.databaseName)
                && Objects.equals(collectionName, that.collectionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId, databaseName, collectionName);
    }

    @Override
    public String toString() {
        // Shows only the database and collection, for example "shop.orders", so configs on
        // different connections can print the same.
        return databaseName + "." + collectionName;
    }
}
