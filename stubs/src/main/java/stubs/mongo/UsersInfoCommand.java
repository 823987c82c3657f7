package stubs.mongo;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: "usersInfo". With 1 it lists the users of the database; with a
 * name, {user, db} or a list of these, those users. With showPrivileges each user also comes with
 * the roles and privileges it inherits.
 */
final class UsersInfoCommand implements StandInBackend.Command {
    private final AccessStore store;

    UsersInfoCommand(AccessStore store) {
        this.store = store;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        synchronized (store) {
            Object wanted = command.get("usersInfo");
            List<Document> users = new ArrayList<>();
            if (wanted instanceof Number) {
                users.addAll(store.find(AccessStore.USERS, "db", database));
            } else {
                for (Object item : wanted instanceof List ? (List<?>) wanted : List.of(wanted)) {
                    Document user = item instanceof Document
                            ? store.findUser((String) ((Document) item).get("db"), (String) ((Document) item).get("user"))
                            : store.findUser(database, (String) item);
                    if (user != null) {
                        users.add(user);
                    }
                }
            }
            List<Document> described = new ArrayList<>();
            for (Document user : users) {
                Document result = new Document("_id", user.get("_id")).append("user", user.get("user"))
                        .append("db", user.get("db")).append("roles", user.get("roles"));
                result.putIfNotNull("customData", user.get("customData"));
                // Always both mechanisms, whatever the stored credentials hold; a MongoDB server
                // lists the mechanisms of the user's own credentials.
                result.append("mechanisms", List.of("SCRAM-SHA-1", "SCRAM-SHA-256"));
                if (Boolean.TRUE.equals(command.get("showPrivileges"))) {
                    List<Document> inherited = store.inheritedRoles((List<?>) user.get("roles"));
                    result.append("inheritedRoles", inherited)
                            .append("inheritedPrivileges", store.privileges(List.of(), inherited));
                }
                described.add(result);
            }
            return new Document("users", described).append("ok", 1.0);
        }
    }
}
