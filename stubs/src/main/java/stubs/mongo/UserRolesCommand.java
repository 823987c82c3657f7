/*
 * Granting skips roles the user already holds; revoking a role the user lacks changes nothing;
 * either way the reply is ok.
 */
package stubs.mongo;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: "grantRolesToUser" adds roles to a user of the database, and
 * "revokeRolesFromUser" takes them away.
 */
final class UserRolesCommand implements StandInBackend.Command {
    private final AccessStore store;

    UserRolesCommand(AccessStore store) {
        this.store = store;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        synchronized (store) {
            boolean grant = command.containsKey("grantRolesToUser");
            String name = (String) command.get(grant ? "grantRolesToUser" : "revokeRolesFromUser");
            Document user = store.findUser(database, name);
            if (user == null) {
                throw AccessStore.userNotFound(name, database);
            }
            List<Object> roles = new ArrayList<>((List<?>) user.get("roles"));
            for (Document ref : store.roleRefs(command.get("roles"), database)) {
                if (!grant) {
                    roles.remove(ref);
                } else if (!roles.contains(ref)) {
                    roles.add(ref);
                }
            }
            user.put("roles", roles);
            store.save(AccessStore.USERS, user);
            return new Document("ok", 1.0);
        }
    }
}
