package app.utils.connman;

import java.util.UUID;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

/**
 * An open connection to a MongoDB deployment: the id and name of its connection, and the driver
 * client that talks to it.
 */
public class ConnectionEnvironment {
    private final UUID id;
    private final String name;
    private final MongoClient client;

    public ConnectionEnvironment(UUID id, String name, MongoClient client) {
        this.id = id;
        this.name = name;
        this.client = client;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MongoClient getClient() {
        return client;
    }

    public MongoDatabase getDatabase(String databaseName) {
        return client.getDatabase(databaseName);
    }
}
