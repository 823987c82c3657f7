package stubs.mongo;

import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Stand-in for a MongoDB server: an in-memory server on localhost, built on the
 * mongo-java-server package. Tests start it in-process; {@link #main} runs it on its own.
 */
public final class MongoStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 27017;

    private final MongoServer server;
    private final InetSocketAddress address;

    private MongoStandIn(int port, String issuer, String clientId) {
        server = new MongoServer(new StandInBackend(issuer, clientId));
        server.bind("localhost", port);
        address = server.getLocalAddress();
    }

    /**
     * Starts a server on the given port; 0 picks a free one.
     */
    public static MongoStandIn start(int port) {
        return start(port, null, null);
    }

    /**
     * Starts a server whose MONGODB-OIDC sign-in names the identity provider and client id.
     */
    public static MongoStandIn start(int port, String issuer, String clientId) {
        return new MongoStandIn(port, issuer, clientId);
    }

    public int getPort() {
        return address.getPort();
    }

    /**
     * The connection string of this server, e.g. mongodb://localhost:27017.
     */
    public String getUri() {
        return "mongodb://localhost:" + getPort();
    }

    @Override
    public void close() {
        server.shutdownNow();
    }

    /**
     * Runs until stopped; the port is the first argument, 27017 by default; the identity
     * provider's issuer and the client id for MONGODB-OIDC, if any, the second and third.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        MongoStandIn standIn = start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("MongoDB stand-in listening on " + standIn.getUri());
        Thread.currentThread().join();
    }
}
