package stubs.mongo;

import java.util.ArrayList;
import java.util.List;

import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: "rolesInfo". With 1 it lists the user-defined roles of the
 * database (and its built-in ones with showBuiltinRoles); with a name, {role, db} or a list of
 * these, those roles. Each role comes with the roles it inherits, and with showPrivileges with
 * its own and inherited privileges.
 */
final class RolesInfoCommand implements StandInBackend.Command {
    private final AccessStore store;

    RolesInfoCommand(AccessStore store) {
        this.store = store;
    }

    @Override
    public Document run(StandInBackend backend, String database, Document command) {
        synchronized (store) {
            Object wanted = command.get("rolesInfo");
            boolean privileges = Boolean.TRUE.equals(command.get("showPrivileges"));
            List<Document> roles = new ArrayList<>();
            if (wanted instanceof Number) {
                if (Boolean.TRUE.equals(command.get("showBuiltinRoles"))) {
                    roles.addAll(AccessStore.builtinRoles(database));
                }
                roles.addAll(store.find(AccessStore.ROLES, "db", database));
            } else {
                for (Object item : wanted instanceof List ? (List<?>) wanted : List.of(wanted)) {
                    Document ref = item instanceof Document ? (Document) item : AccessStore.ref((String) item, database);
                    Document role = store.findRole((String) ref.get("db"), (String) ref.get("role"));
                    if (role != null) {
                        roles.add(role);
                    }
                }
            }
            List<Document> described = new ArrayList<>();
            for (Document role : roles) {
                described.add(describe(role, privileges));
            }
            return new Document("roles", described).append("ok", 1.0);
        }
    }

    private Document describe(Document role, boolean showPrivileges) {
        boolean builtin = Boolean.TRUE.equals(role.get("isBuiltin"));
        Document result = new Document();
        if (!builtin) {
            result.append("_id", role.get("_id"));
        }
        List<Document> inherited = store.inheritedRoles((List<?>) role.get("roles"));
        result.append("role", role.get("role")).append("db", role.get("db")).append("isBuiltin", builtin)
                .append("roles", role.get("roles")).append("inheritedRoles", inherited);
        if (showPrivileges) {
            result.append("privileges", role.get("privileges"))
                    .append("inheritedPrivileges", store.privileges((List<?>) role.get("privileges"), inherited));
        }
        return result;
    }
}
