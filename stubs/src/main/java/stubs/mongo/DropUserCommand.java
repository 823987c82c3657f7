package stubs.mongo;

import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: "dropUser" removes a user of the database.
 */
final class DropUserCommand implements StandInBackend.Command {
    private final AccessStore store;

    DropUserCommand(AccessStore store) {
        this.store = store;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        synchronized (store) {
            String name = (String) command.get("dropUser");
            if (store.findUser(database, name) == null) {
                throw AccessStore.userNotFound(name, database);
            }
            store.delete(AccessStore.USERS, database + "." + name);
            return new Document("ok", 1.0);
        }
    }
}
