package stubs.mongo;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.BadValueException;

/**
 * Part of the MongoDB stand-in: "dropRole". The user-defined role is removed, and with it the
 * grants of it to users and other roles.
 */
final class DropRoleCommand implements StandInBackend.Command {
    private final AccessStore store;

    DropRoleCommand(AccessStore store) {
        this.store = store;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        synchronized (store) {
            String name = (String) command.get("dropRole");
            Document ref = AccessStore.ref(name, database);
            Document role = store.findRole(database, name);
            if (role == null) {
                throw AccessStore.roleNotFound(ref);
            }
            if (Boolean.TRUE.equals(role.get("isBuiltin"))) {
                throw new BadValueException("Cannot drop built-in role: " + name + "@" + database);
            }
            store.delete(AccessStore.ROLES, database + "." + name);
            for (String collection : List.of(AccessStore.USERS, AccessStore.ROLES)) {
                for (Document holder : store.find(collection, "roles", ref)) {
                    List<Object> kept = new ArrayList<>((List<?>) holder.get("roles"));
                    kept.removeIf(ref::equals);
                    holder.put("roles", kept);
                    store.save(collection, holder);
                }
            }
            return new Document("ok", 1.0);
        }
    }
}
