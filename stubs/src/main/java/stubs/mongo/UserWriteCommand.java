/*
 * Unlike a MongoDB server, which rejects a non-object customData and a non-string pwd, this stub
 * ignores both on update, and it ignores any mechanisms field.
 */
package stubs.mongo;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.BadValueException;
import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * Part of the MongoDB stand-in: "createUser" (a new user of the database with its password, custom
 * data and roles) and "updateUser" (replaces those given). Only the salted credentials made
 * from the password are kept.
 */
final class UserWriteCommand implements StandInBackend.Command {
    private final AccessStore store;

    UserWriteCommand(AccessStore store) {
        this.store = store;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        synchronized (store) {
            boolean create = command.containsKey("createUser");
            String name = (String) command.get(create ? "createUser" : "updateUser");
            Document user = store.findUser(database, name);
            if (create) {
                if (user != null) {
                    throw new MongoServerError(51003, "Location51003", "User \"" + name + "@" + database + "\" already exists");
                }
                if (!(command.get("pwd") instanceof String) && !"$external".equals(database)) {
                    throw new BadValueException("Must provide a 'pwd' field for all user documents, except those with '$external' as the user's source db");
                }
                if (!command.containsKey("roles")) {
                    throw new BadValueException("\"createUser\" command requires a \"roles\" array");
                }
                user = new Document("_id", database + "." + name).append("user", name).append("db", database);
            } else if (user == null) {
                throw AccessStore.userNotFound(name, database);
            }
            if (command.get("pwd") instanceof String) {
                user.put("credentials", SaslCommand.credentials(name, (String) command.get("pwd")));
            }
            if (command.get("customData") instanceof Document) {
                user.put("customData", command.get("customData"));
            }
            if (command.containsKey("roles")) {
                user.put("roles", store.roleRefs(command.get("roles"), database));
            }
            store.save(AccessStore.USERS, user);
            return new Document("ok", 1.0);
        }
    }
}
