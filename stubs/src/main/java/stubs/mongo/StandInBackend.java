package stubs.mongo;

import java.util.HashMap;
import java.util.Map;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Part of the MongoDB stand-in: the package's in-memory backend, plus the server commands that
 * the program sends and the package lacks, each a {@link Command} registered by name.
 */
final class StandInBackend extends MemoryBackend {

    /**
     * A server command: gets the database name and the command document, gives the reply.
     */
    interface Command {
        Document run(StandInBackend backend, String database, Document command);
    }

    private final Map<String, Command> commands = new HashMap<>();
    private final ThreadLocal<Channel> currentChannel = new ThreadLocal<>();
    private final ProfileCommand profiler = new ProfileCommand();
    private final SaslCommand sasl;

    /**
     * @param issuer the identity provider that MONGODB-OIDC sign-ins use, or null for none
     */
    StandInBackend(String issuer, String clientId) {
        CollectionOptions collectionOptions = new CollectionOptions();
        for (String name : new String[] { "create", "collMod", "listCollections", "collStats", "drop", "dropDatabase" }) {
            commands.put(name, collectionOptions);
        }
        commands.put("profile", profiler);
        AccessStore access = new AccessStore();
        commands.put("rolesInfo", new RolesInfoCommand(access));
        commands.put("createRole", new RoleWriteCommand(access));
        commands.put("updateRole", new RoleWriteCommand(access));
        commands.put("dropRole", new DropRoleCommand(access));
        commands.put("usersInfo", new UsersInfoCommand(access));
        commands.put("createUser", new UserWriteCommand(access));
        commands.put("updateUser", new UserWriteCommand(access));
        commands.put("dropUser", new DropUserCommand(access));
        commands.put("grantRolesToUser", new UserRolesCommand(access));
        commands.put("revokeRolesFromUser", new UserRolesCommand(access));
        commands.put("aggregate", new SampleStage());
        commands.put("listDatabases", new ListDatabasesCommand());
        sasl = new SaslCommand(access, issuer, clientId);
        commands.put("saslStart", sasl);
        commands.put("saslContinue", sasl);
    }

    /**
     * The package's own handling of a command, for an added command that builds on it.
     */
    Document runDefault(String database, String command, Document query) {
        return super.handleCommand(currentChannel.get(), database, command, query);
    }

    Channel channel() {
        return currentChannel.get();
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        sasl.checkToken(channel, command);
        Command added = commands.get(command);
        currentChannel.set(channel);
        long start = System.nanoTime();
        Document reply = added != null ? added.run(this, database, query) : super.handleCommand(channel, database, command, query);
        profiler.record(this, database, command, query, reply, start);
        return reply;
    }
}
