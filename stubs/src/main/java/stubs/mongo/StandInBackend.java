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

    StandInBackend() {
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        Command added = commands.get(command);
        if (added != null) {
            return added.run(this, database, query);
        }
        return super.handleCommand(channel, database, command, query);
    }
}
