package stubs.mongo;

import java.util.List;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.BadValueException;
import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * Part of the MongoDB stand-in: "createRole" (a new role of the database with its privileges and
 * inherited roles) and "updateRole" (replaces those given of a user-defined role).
 */
final class RoleWriteCommand implements StandInBackend.Command {
    private final AccessStore store;

    RoleWriteCommand(AccessStore store) {
        this.store = store;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        synchronized (store) {
            boolean create = command.containsKey("createRole");
            String name = (String) command.get(create ? "createRole" : "updateRole");
            Document existing = store.findRole(database, name);
            Document role;
            if (create) {
                if (existing != null) {
                    throw new MongoServerError(51002, "Location51002", "Role \"" + name + "@" + database + "\" already exists");
                }
                if (!(command.get("privileges") instanceof List) || !(command.get("roles") instanceof List)) {
                    throw new BadValueException("\"createRole\" command requires a \"privileges\" and a \"roles\" array");
                }
                role = new Document("_id", database + "." + name).append("role", name).append("db", database)
                        .append("privileges", List.of()).append("roles", List.of());
            } else {
                if (existing == null) {
                    throw AccessStore.roleNotFound(AccessStore.ref(name, database));
                }
                if (Boolean.TRUE.equals(existing.get("isBuiltin"))) {
                    throw new BadValueException("Cannot update built-in role: " + name + "@" + database);
                }
                role = existing.clone();
            }
            // An updateRole with neither privileges nor roles saves the role unchanged, where
            // MongoDB rejects it; privileges are also stored without MongoDB's checks of their
            // resources and actions.
            if (command.get("privileges") instanceof List) {
                role.put("privileges", command.get("privileges"));
            }
            if (command.get("roles") instanceof List) {
                role.put("roles", store.roleRefs(command.get("roles"), database));
            }
            store.save(AccessStore.ROLES, role);
            return new Document("ok", 1.0);
        }
    }
}
