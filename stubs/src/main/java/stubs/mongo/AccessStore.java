package stubs.mongo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

/**
 * Part of the MongoDB stand-in: the users and user-defined roles of every database, kept in memory
 * as a server keeps them in admin.system.users and admin.system.roles (documents with the _id
 * "db.name"), and the built-in roles that each database has. The package cannot list or query the
 * admin database, so they are not kept there.
 */
final class AccessStore {
    static final String USERS = "system.users";
    static final String ROLES = "system.roles";
    private static final String ADMIN = "admin";

    private final Map<String, Map<String, Document>> collections = Map.of(USERS, new LinkedHashMap<>(), ROLES, new LinkedHashMap<>());

    private static final List<String> READ = List.of("changeStream", "collStats", "dbHash", "dbStats", "find",
            "killCursors", "listCollections", "listIndexes");
    private static final List<String> WRITE = List.of("convertToCapped", "createCollection", "createIndex",
            "dropCollection", "dropIndex", "insert", "remove", "renameCollectionSameDB", "update");
    private static final List<String> DB_ADMIN = List.of("collMod", "collStats", "compact", "convertToCapped",
            "createCollection", "createIndex", "dbStats", "dropCollection", "dropDatabase", "dropIndex", "enableProfiler",
            "listCollections", "listIndexes", "reIndex", "renameCollectionSameDB", "validate");
    private static final List<String> USER_ADMIN = List.of("changeCustomData", "changePassword", "createRole",
            "createUser", "dropRole", "dropUser", "grantRole", "revokeRole", "viewRole", "viewUser");

    /**
     * Copies of the documents of USERS or ROLES that have the field with the value, or whose array
     * field holds it.
     */
    List<Document> find(String collection, String field, Object value) {
        List<Document> found = new ArrayList<>();
        for (Document document : collections.get(collection).values()) {
            Object held = document.get(field);
            if (value.equals(held) || held instanceof List && ((List<?>) held).contains(value)) {
                found.add(document.cloneDeeply());
            }
        }
        return found;
    }

    /**
     * Puts the document in place of the one with its _id.
     */
    void save(String collection, Document document) {
        collections.get(collection).put((String) document.get("_id"), document.cloneDeeply());
    }

    void delete(String collection, String id) {
        collections.get(collection).remove(id);
    }

    /**
     * The roles that every database has, and in admin those on the whole deployment.
     */
    static List<Document> builtinRoles(String db) {
        List<Document> roles = new ArrayList<>();
        // Only these built-in roles exist here, each with a short fixed action list; MongoDB
        // grants them more actions and also has roles such as backup, restore and clusterMonitor.
        roles.add(builtin(db, "read", List.of(privilege(db, "", READ)), List.of()));
        roles.add(builtin(db, "readWrite", List.of(privilege(db, "", concat(READ, WRITE))), List.of()));
        roles.add(builtin(db, "dbAdmin", List.of(privilege(db, "", DB_ADMIN),
                privilege(db, "system.profile", List.of("collStats", "dbStats", "dropCollection", "find"))), List.of()));
        roles.add(builtin(db, "userAdmin", List.of(privilege(db, "", USER_ADMIN)), List.of()));
        roles.add(builtin(db, "dbOwner", List.of(), List.of(ref("readWrite", db), ref("dbAdmin", db), ref("userAdmin", db))));
        if (ADMIN.equals(db)) {
            Document listDatabases = new Document("resource", new Document("cluster", true)).append("actions", List.of("listDatabases"));
            roles.add(builtin(db, "clusterAdmin", List.of(new Document("resource", new Document("cluster", true))
                    .append("actions", List.of("listDatabases", "replSetGetStatus", "serverStatus", "shutdown"))), List.of()));
            roles.add(builtin(db, "readAnyDatabase", List.of(privilege("", "", READ), listDatabases), List.of()));
            roles.add(builtin(db, "readWriteAnyDatabase", List.of(privilege("", "", concat(READ, WRITE)), listDatabases), List.of()));
            // root here holds anyAction on anyResource, which MongoDB gives only to __system; the
            // real root combines other built-in roles.
            roles.add(builtin(db, "root", List.of(new Document("resource", new Document("anyResource", true))
                    .append("actions", List.of("anyAction"))), List.of()));
        }
        return roles;
    }

    private static Document builtin(String db, String name, List<Document> privileges, List<Document> roles) {
        return ref(name, db).append("isBuiltin", true).append("privileges", privileges).append("roles", roles);
    }

    private static Document privilege(String db, String collection, List<String> actions) {
        return new Document("resource", new Document("db", db).append("collection", collection)).append("actions", actions);
    }

    private static List<String> concat(List<String> first, List<String> second) {
        return Stream.concat(first.stream(), second.stream()).distinct().sorted().toList();
    }

    static Document ref(String role, String db) {
        return new Document("role", role).append("db", db);
    }

    /**
     * The built-in or user-defined role, or null.
     */
    Document findRole(String db, String name) {
        for (Document role : builtinRoles(db)) {
            if (role.get("role").equals(name)) {
                return role;
            }
        }
        List<Document> found = find(ROLES, "_id", db + "." + name);
        return found.isEmpty() ? null : found.get(0);
    }

    Document findUser(String db, String name) {
        List<Document> found = find(USERS, "_id", db + "." + name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Role references as given to a command, a name (of a role in db) or {role, db}, each of a
     * role that exists.
     */
    List<Document> roleRefs(Object value, String db) {
        List<Document> refs = new ArrayList<>();
        for (Object item : value instanceof List ? (List<?>) value : List.of()) {
            Document ref = item instanceof Document ? ref((String) ((Document) item).get("role"), (String) ((Document) item).get("db"))
                    : ref((String) item, db);
            if (findRole((String) ref.get("db"), (String) ref.get("role")) == null) {
                throw roleNotFound(ref);
            }
            refs.add(ref);
        }
        return refs;
    }

    /**
     * The roles the given ones inherit, directly or through others, each once.
     */
    List<Document> inheritedRoles(List<?> roles) {
        Set<Document> seen = new LinkedHashSet<>();
        Deque<Object> open = new ArrayDeque<>(roles);
        while (!open.isEmpty()) {
            Document ref = (Document) open.poll();
            Document key = ref((String) ref.get("role"), (String) ref.get("db"));
            Document role = findRole((String) key.get("db"), (String) key.get("role"));
            if (role != null && seen.add(key)) {
                open.addAll((List<?>) role.get("roles"));
            }
        }
        return new ArrayList<>(seen);
    }

    /**
     * The given privileges and those of the roles, with the actions on one resource joined.
     */
    List<Document> privileges(List<?> own, List<Document> roles) {
        Map<Object, Set<Object>> actions = new LinkedHashMap<>();
        List<Object> all = new ArrayList<>(own);
        for (Document ref : roles) {
            all.addAll((List<?>) findRole((String) ref.get("db"), (String) ref.get("role")).get("privileges"));
        }
        for (Object privilege : all) {
            actions.computeIfAbsent(((Document) privilege).get("resource"), resource -> new LinkedHashSet<>())
                    .addAll((List<?>) ((Document) privilege).get("actions"));
        }
        List<Document> result = new ArrayList<>();
        actions.forEach((resource, names) -> result.add(new Document("resource", resource).append("actions", new ArrayList<>(names))));
        return result;
    }

    static MongoServerError roleNotFound(Document ref) {
        return new MongoServerError(31, "RoleNotFound", "Could not find role: " + ref.get("role") + "@" + ref.get("db"));
    }

    static MongoServerError userNotFound(String name, String db) {
        return new MongoServerError(11, "UserNotFound", "Could not find user \"" + name + "\" for db \"" + db + "\"");
    }
}
