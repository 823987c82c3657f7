/*
 * Translates between MongoDB's user and role administration commands and the application's User,
 * Role, Privilege and PrivilegeAction objects. Replies to usersInfo, rolesInfo and authInfo are
 * parsed into those objects. In the other direction, users and roles are built into KeyedDocument
 * commands such as createUser, updateUser, dropUser, createRole and updateRole, which are either
 * run on the primary or rendered as shell scripts. Each async method hands AsyncRunner a task and
 * a callback that share the same result list or holder array. A static table of privilege actions
 * is read from a CSV resource when the class loads; it supplies action descriptions and filters
 * actions by server version.
 */
package t3.utils.mongoaccess;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.connman.version.ServerVersion;
import app.utils.document.ArrayField;
import app.utils.document.CommandField;
import app.utils.document.CommandSubdocument;
import app.utils.document.FieldType;
import app.utils.document.KeyedDocument;
import t3.utils.BatchCallback;
import t3.utils.PrivilegeInfo;
import t3.utils.aw.roles.Privilege;
import t3.utils.aw.roles.PrivilegeAction;
import t3.utils.aw.roles.PrivilegeResource;
import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.RoleSource;
import t3.utils.aw.roles.User;
import t3.utils.aw.roles.UserList;
import t3.utils.command.CommandResults;
import t3.utils.json.JsonParseException;
import t3.utils.convert.DocumentConverter;
import t3.utils.json.JsonWriter;
import t3.utils.convert.tasks.AsyncRunner;
import t3.utils.convert.parse.users.UserNameParser;

/**
 * Nexus class for accessing user and role stuff.
 */
public class MongoAccessManager {

    /**
     * Used as the key of role arrays in three places: rolesInfo replies, usersInfo user entries,
     * and the createUser/updateUser/createRole/updateRole commands this class builds.
     */
    private static final String ROLES_FIELD = "roles";

    /**
     * Raw map from action name to PrivilegeInfo, filled once by initialize(). If the CSV resource
     * cannot be found it stays empty, so listAvailablePrivileges returns nothing and every
     * description lookup yields "".
     */
    private static Map privilegeActions;

    /**
     * One parser instance is reused by every parseUser call on this manager.
     */
    private final UserNameParser userParser = new UserNameParser();

    static {
        // Runs once when the class is loaded, so the action table exists before any instance
        // method reads it.
        initialize();
    }

    /**
     * Each CSV line has the form name,type,description. The split limit of 3 keeps any further
     * commas inside the description.
     */
    private static void initialize() {
        privilegeActions = new HashMap();
        InputStream k = MongoAccessManager.class
                .getResourceAsStream("/t3/eldanex/mongodb/privilegeActionsMongoDB30.csv");
        // A missing resource is only logged. The class still loads, with an empty action table.
        if (null == k) {
            Logger.error("Failed to access the list of available mongodb actions");
            return;
        }
        try {
            new BufferedReader(new InputStreamReader(k, "UTF-8")).lines().forEach((r) -> {
                String[] d = r.split(",", 3);
                String name = d[0];
                String type = d[1];
                String excludedType = null;
                // a type of the form "min-max" limits the action to a version range
                if (type.contains("-")) {
                    int index = type.indexOf("-");
                    String upperPart = type.substring(index + 1);
                    // For a type of "X-Y", X becomes the required version and Y the excluded one.
                    // A trailing dash, as in "X-", leaves excludedType null, so the action has no
                    // upper bound.
                    excludedType = upperPart.equals("") ? null : upperPart;
                    type = type.substring(0, index);
                }
                String description = d[2];
                // Only lines that split into exactly three parts are stored; any other line is
                // logged as a warning. A later line with the same name replaces the earlier entry
                // in the map.
                if (d.length == 3) {
                    ServerVersion.parse(type);
                    privilegeActions.put(name, new PrivilegeInfo(description, ServerVersion.parse(type), (excludedType == null) ? null : ServerVersion.parse(excludedType)));
                } else {
                    Logger.warn("Unexpected privilege line: " + r);
                }
            });
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Extract the user information of a given database.
     *
     * @param doc Document describing the users of a DB (usersInfo command)
     */
    public static void collectUsers(Document doc,  String db, UserList user) {
        if (doc == null || !doc.containsKey("users")) {
            return;
        }
        List<Document> users = doc.getList("users", Document.class);
        for (Document userDoc : users) {
            String name = userDoc.getString("user");
            User usr = new User(name, db);
            usr.setDocument(
                    DocumentConverter.fromDocument((Document) userDoc.get("customData", Document.class)));
            // The inherited privileges are parsed once per user. That same list instance is then
            // attached as extra privileges to every direct role and every inherited role of this
            // user.
            List inherPrivileges = parsePrivileges(userDoc.getList("inheritedPrivileges", Document.class));
            List roles = parseRoleRefs(userDoc.getList(ROLES_FIELD, Document.class));
            Iterator it = roles.iterator();
            while (it.hasNext()) {
                Role r = (Role) it.next();
                r.setExtraPrivileges(inherPrivileges);
            }
            // Direct roles go in through addRoles, while the entries under "inheritedRoles" go in
            // through addRoleAssignment, so the two stay separate on the User.
            usr.addRoles(roles);

            List inheritedRoles = parseRoleRefs(userDoc.getList("inheritedRoles", Document.class));
            Iterator it2 = inheritedRoles.iterator();
            while (it2.hasNext()) {
                Role r = (Role) it2.next();
                r.setExtraPrivileges(inherPrivileges);
            }
            inheritedRoles.forEach((Consumer<Role>) usr::addRoleAssignment);

            user.addUser(usr);
        }
    }

    /**
     * Extract the authorisation information of the current user.
     */
    public static void collectAuthInfo(Document doc, UserList user) {
        if (doc == null || !doc.containsKey("authInfo")) {
            return;
        }
        User usr = null;
        Document authdoc = (Document) doc.get("authInfo", Document.class);
        if (authdoc.containsKey("authenticatedUsers")) {
            List list = authdoc.getList("authenticatedUsers", Document.class);
            if (list.isEmpty()) {
                return;
            }
            Document userdoc = (Document) list.get(0);
            usr = new User(userdoc.getString("user"), userdoc.getString("db"));
        }

        if (authdoc.containsKey("authenticatedUserRoles")) {
            // The roles under authenticatedUserRoles are attached to the user built from the first
            // authenticated entry.
            usr.addRoles(parseRoleRefs(authdoc.getList("authenticatedUserRoles", Document.class)));
        }

        if (null != usr) {
            user.addUser(usr);
        }
    }

    /**
     * Read in the list of privileges
     */
    public static List parsePrivileges(List privDocs) {
        List privileges = new ArrayList();
        if (privDocs == null || privDocs.isEmpty()) {
            return privileges;
        }
        for (Document doc : (List<Document>) privDocs) {
            Document res = (Document) doc.get("resource", Document.class);
            String db = res.getString("db");
            String collection = res.getString("collection");
            List actionDoc = doc.getList("actions", String.class);

            List privActions = new ArrayList();

            Iterator it = actionDoc.iterator();
            while (it.hasNext()) {
                String ac = (String) it.next();
                PrivilegeAction privAction = new PrivilegeAction(ac);
                privActions.add(privAction);
            }

            PrivilegeResource resource = PrivilegeResource.create(db, collection);
            Privilege p = new Privilege(resource);
            p.setAttributes(privActions);

            privileges.add(p);
        }
        return privileges;
    }

    /**
     * Builds bare Role references from {role, db} entries. A missing field stays null here,
     * whereas parseRoleRef turns it into "".
     */
    private static List parseRoleRefs(List roleDocs) {
        List roles = new ArrayList();
        if (roleDocs == null || roleDocs.isEmpty()) {
            return roles;
        }
        for (Document doc : (List<Document>) roleDocs) {
            String role = doc.getString("role");
            String database = doc.getString("db");
            Role r = new Role(role, database);
            roles.add(r);
        }
        return roles;
    }

    /**
     * List all roles of the given connection.
     *
     * @param conn Association to a database
     */
    public void fetchRolesAsync(
            ConnectionEnvironment conn,
            String dbName,
            boolean showBuiltInRoles,
            boolean showPrivileges,
            Function<List<Role>, Void> fetcher,
            Consumer<Throwable> continuation) {
        ArrayList fetched = new ArrayList();
        AsyncRunner.run(new RolesFetchTask(this, conn, dbName,
                showBuiltInRoles, showPrivileges, fetched), null, new RolesFetchCallback(this, continuation, fetcher, fetched));
    }

    /**
     * A role without an isBuiltin key keeps whatever source the Role constructor sets. A true
     * value maps to BUILTIN and false maps to USER.
     */
    private Role parseRole(Document roleDoc) {
        Role role = new Role();
        role.setName(roleDoc.getString("role"));
        role.setIdentifier(roleDoc.getString("db"));
        if (roleDoc.containsKey("isBuiltin")) {
            if (roleDoc.getBoolean("isBuiltin")) {
                role.setSource(RoleSource.BUILTIN);
            } else {
                role.setSource(RoleSource.USER);
            }
        }
        return role;
    }

    /**
     * The cluster flag is checked before anyResource, so a document that sets both becomes a
     * cluster resource. Otherwise missing names become "". For example, {db: "sales"} yields
     * create("sales", "").
     */
    private PrivilegeResource parseResource(Document resDoc) {
        PrivilegeResource resource;
        if (resDoc.getBoolean("cluster", false)) {
            resource = PrivilegeResource.createCluster();
        } else if (resDoc.getBoolean("anyResource", false)) {
            resource = PrivilegeResource.createAnyResource();
        } else {
            resource = PrivilegeResource.create(Strings.nullToEmpty(resDoc.getString("db")), Strings.nullToEmpty(resDoc.getString("collection")));
        }
        return resource;
    }

    /**
     * Each action name is wrapped as a PrivilegeAction and given its description from the CSV
     * table, or "" if the table does not know the action. Actions are added to the list returned
     * by getAttributes().
     */
    private Privilege parsePrivilege(Document priv) {
        Privilege privilege = new Privilege();
        privilege.setResource(parseResource((Document) priv.get("resource", Document.class)));
        List<String> actDocs = priv.getList("actions", String.class);
        for (String act : actDocs) {
            PrivilegeAction action = new PrivilegeAction(act);
            action.setDescription(lookupPrivilegeType(act));
            privilege.getAttributes().add(action);
        }
        return privilege;
    }

    /**
     * Nulls are replaced by "" so that later (db, name) comparisons and command building see
     * strings.
     */
    private Role parseRoleRef(Document roleRef) {
        Role role = new Role();

        role.setName(Strings.nullToEmpty(roleRef.getString("role")));
        role.setIdentifier(Strings.nullToEmpty(roleRef.getString("db")));

        return role;
    }

    /**
     * Returns an empty list without contacting the server when dbName is not among
     * conn.getDatabaseNames(). Otherwise it runs rolesInfo:1, which lists every role of that
     * database, on the primary. A non-ok reply throws IllegalArgumentException carrying the reply
     * JSON.
     */
    public ArrayList<Role> getRoles(
            ConnectionEnvironment conn,
            String dbName,
            boolean showBuiltInRoles,
            boolean showPrivileges) {
        List<String> dbs = conn.getDatabaseNames();
        ArrayList<Role> roles;
        if (!dbs.contains(dbName)) {
            roles = new ArrayList<>();
            return roles;
        }
        
        MongoDatabase rdb = conn.getDatabase(dbName);
        
        Document rolesInfo = new Document()
                .append("rolesInfo", 1)
                .append("showBuiltinRoles", showBuiltInRoles)
                .append("showPrivileges", showPrivileges);

        Document reply = rdb.runCommand(rolesInfo, ReadPreference.primary());

        if (!CommandResults.isOk(reply)) {
            throw new IllegalArgumentException(reply.toJson());
        }

        List<Document> docs = reply.getList(ROLES_FIELD, Document.class);
        // Here a reply without a roles array is an error. collectRoles handles the same case by
        // logging and returning.
        if (docs == null) {
            Logger.warn("Failed to retrieve role information.");
            throw new RuntimeException("Failed to retrieve role information.");
        }
        roles = new ArrayList<>();

        // Depending on showPrivileges, the privilege fields may be absent from each role entry, so
        // every list is null-checked before use. Direct privileges go to getPrivileges() and
        // inherited ones to getExtraPrivileges(). Direct sub-roles go to getSubRoles() and
        // inherited ones to getInheritedRoles().
        for (Document r : docs) {
            Role role = parseRole(r);

            List<Document> privs = r.getList("privileges", Document.class);
            if (privs != null) {
                for (Document p : privs) {
                    Privilege priv = parsePrivilege(p);
                    role.getPrivileges().add(priv);
                }
            }

            List<Document> inher = r.getList("inheritedPrivileges", Document.class);
            if (inher != null) {
                for (Document p : inher) {
                    Privilege priv = parsePrivilege(p);
                    role.getExtraPrivileges().add(priv);
                }
            }

            List<Document> subRoles = r.getList(ROLES_FIELD, Document.class);
            if (subRoles != null) {
                for (Document sr : subRoles) {
                    Role subRole = parseRoleRef(sr);
                    role.getSubRoles().add(subRole);
                }
            }

            List<Document> inheRoles = r.getList("inheritedRoles", Document.class);
            if (inheRoles != null) {
                for (Document sr : inheRoles) {
                    Role subRole = parseRoleRef(sr);
                    role.getInheritedRoles().add(subRole);
                }
            }
            roles.add(role);
        }
        return roles;
    }

    /**
     * Does the same parsing as getRoles but appends to the caller's list instead of returning a
     * new one. It also skips the database-existence check, and a reply without roles leaves the
     * list untouched.
     */
    private void collectRoles(
            ConnectionEnvironment conn,
            String dbName,
            boolean showBuiltInRoles,
            boolean showPrivileges,
            ArrayList<Role> roles) {

        MongoDatabase rdb = conn.getDatabase(dbName);

        Document rolesInfo = new Document()
                .append("rolesInfo", 1)
                .append("showBuiltinRoles", showBuiltInRoles)
                .append("showPrivileges", showPrivileges);

        Document reply = rdb.runCommand(rolesInfo, ReadPreference.primary());

        // A failed command throws. collectUsersAndRoles catches this per database, so one
        // unreadable database does not stop the others.
        if (!CommandResults.isOk(reply)) {
            throw new IllegalArgumentException(reply.toJson());
        }

        List<Document> roleDocs = reply.getList(ROLES_FIELD, Document.class);
        if (roleDocs == null) {
            Logger.warn("Failed to retrieve role information.");
            return;
        }
        for (Document roleDoc : roleDocs) {
            Role role = parseRole(roleDoc);

            List<Document> privs = roleDoc.getList("privileges", Document.class);
            if (privs != null) {
                for (Document p : privs) {
                    Privilege priv = parsePrivilege(p);
                    role.getPrivileges().add(priv);
                }
            }

            List<Document> inher = roleDoc.getList("inheritedPrivileges", Document.class);
            if (inher != null) {
                for (Document p : inher) {
                    Privilege priv = parsePrivilege(p);
                    role.getExtraPrivileges().add(priv);
                }
            }

            List<Document> subRoles = roleDoc.getList(ROLES_FIELD, Document.class);
            if (subRoles != null) {
                for (Document sr : subRoles) {
                    Role subRole = parseRoleRef(sr);
                    role.getSubRoles().add(subRole);
                }
            }

            List<Document> inheRoles = roleDoc.getList("inheritedRoles", Document.class);
            if (inheRoles != null) {
                for (Document sr : inheRoles) {
                    Role subRole = parseRoleRef(sr);
                    role.getInheritedRoles().add(subRole);
                }
            }
            roles.add(role);
        }
    }

    /**
     *
     * Lists all existing users of the given database.
     *
     * @param conn Connection to the MongoDB database
     */
    public void listUsersAsync(
            ConnectionEnvironment conn,
            String dbName,
            Function<UserList, Void> fetcher,
            Consumer<Throwable> continuation,
            Executor taskExecutor) {
        UserList usrList = new UserList();
        AsyncRunner.run(new UsersFetchTask(this, conn, dbName, usrList),
                taskExecutor, new UsersFetchCallback(this, continuation, fetcher, usrList));
    }

    public List listUsers(
            ConnectionEnvironment conn,
            String dbName) {
        // The work runs on the common fork-join pool, but join() blocks the caller until it
        // finishes. Any exception from collectUsersAndRoles comes back out of join() wrapped in a
        // CompletionException.
        CompletableFuture<UserList> userListFuture = CompletableFuture.supplyAsync(() -> {
            UserList usrList = new UserList();
            collectUsersAndRoles(conn, dbName, usrList);
            return usrList;
        });

        return (userListFuture.join()).getUsers();
    }

    /**
     * Fills usrList with the users of dbName and then resolves each direct role's source (BUILTIN
     * or USER). It does this by querying rolesInfo in every database those roles belong to.
     */
    void collectUsersAndRoles(
            ConnectionEnvironment conn,
            String dbName,
            UserList usrList) {

        MongoDatabase db = conn.getDatabase(dbName);

        loadUsers(db, usrList);

        // collect the databases of all assigned roles
        List<String> allDbs = usrList.getUsers().stream().flatMap(t -> t.getRoles().stream())
                .map(Role::getIdentifier).distinct().collect(Collectors.toList());

        Map<Pair<String, String>, Role> allRoles = new HashMap<>();
        for (String rdbName : allDbs) {
            try {
                ArrayList<Role> roleList = new ArrayList<>();
                // Built-in roles are requested because they are exactly the ones whose source must
                // be recognised. Privileges are not needed for that, so they are turned off.
                collectRoles(conn, rdbName, true, false, roleList);
                roleList.forEach((r) -> {
                    // Keyed by (database, role name), since a role name is only unique within its
                    // database.
                    allRoles.put(new Pair<>(r.getIdentifier(), r.getName()), r);
                });
            } catch (Exception e) {
                Logger.debug(e);
            }
        }
        for (User usr : usrList.getUsers()) {
            for (Role rref : usr.getRoles()) {
                // A reference whose database failed to load, or that matched no role, keeps its
                // existing source.
                Role full = allRoles.get(new Pair<>(rref.getIdentifier(), rref.getName()));
                if (full != null) {
                    rref.setSource(full.getSource());
                }
            }
        }
    }

    private void loadUsers(MongoDatabase db, UserList usrList) {
        // usersInfo:1 lists all users of this database. Each one is tagged with db.getName().
        Document doc = db.runCommand(new Document("usersInfo", 1), ReadPreference.primary());
        if (!CommandResults.isOk(doc)) {
            throw new IllegalArgumentException(doc.toJson());
        }

        collectUsers(doc, db.getName(), usrList);
    }

    /**
     * Produces "use <database>" on one line followed by db.runCommand(<createUser json>);.
     */
    public String createUserScript(String database, User user) {
        return buildUserScript(database, user, true);
    }

    private String buildUserScript(String database, User user, boolean addUseStatement) {
        StringBuilder script = new StringBuilder();

        if (addUseStatement) {
            script.append("use ")
                    .append(database)
                    .append('\n');
        }

        script.append(wrapInRunCommand(toCreateUserCommand(user)));

        return script.toString();
    }

    /**
     * Wraps the JSON rendering of a command as db.runCommand(<json>);. The JSON text comes from
     * JsonWriter.
     */
    private String wrapInRunCommand(KeyedDocument createUser) {
        StringBuilder script = new StringBuilder();

        script.append("db.runCommand(");

        String write = new JsonWriter().write(createUser);
        script.append(write);

        script.append(");");

        return script.toString();
    }

    public String updateUserRenameScript(String database, User newUser, String oldName) {
        StringBuilder script = new StringBuilder();

        script.append("use ");
        script.append(database);
        script.append('\n');

        // When the name is unchanged, one updateUser command is enough. When it differs, the
        // script drops the old name and then creates the user under the new one. For example,
        // oldName "alice" and newName "alicia" give dropUser alice followed by createUser alicia.
        // The nested buildUserScript passes false so the use line is not repeated.
        if (newUser.getName().equals(oldName)) {
            script.append(wrapInRunCommand(toUpdateUserCommand(newUser)));
        } else {
            script.append("\n// MongoDB doesn't support changing a user's name.\n");
            script.append("// We therefore need to first delete the old user\n");
            script.append("// and then add the user again under the new name.\n");
            script.append("\n// 1. Remove user with old name\n");

            KeyedDocument dropUser = toDropUserCommand(oldName);
            script.append(wrapInRunCommand(dropUser));

            script.append("\n\n// 2. Now add the user again with the new name\n");

            String addUser = buildUserScript(database, newUser, false);
            script.append(addUser);
        }

        return script.toString();
    }

    /**
     * The task and the callback both receive the same User object. Any failure is routed to
     * continuation.
     */
    public void createUserAsync(
            ConnectionEnvironment conn,
            String dbName,
            User user,
            Function<User, Void> fetcher,
            Consumer<Throwable> continuation,
            Executor taskExecutor) {
        AsyncRunner.run(new UserCreateTask(this, conn, dbName, user), taskExecutor,
                new UserCreateCallback(this, continuation, fetcher, user));
    }

    /**
     * Runs on the calling thread. It throws IllegalArgumentException with the reply JSON if the
     * server rejects the command.
     */
    public void createUserSync(
            ConnectionEnvironment conn,
            String dbName,
            User user) {
        MongoDatabase db = conn.getDatabase(dbName);
        createUserOnServer(db, user);
    }

    public void updateUserSync(
            ConnectionEnvironment conn,
            String dbName,
            User user) {

        MongoDatabase db = conn.getDatabase(dbName);

        updateUserOnServer(db, user);
    }

    /**
     * The createUser field is added first because a MongoDB command document is identified by its
     * first key. addUserFields must come after it.
     */
    private KeyedDocument toCreateUserCommand(User user) {
        KeyedDocument doc = new KeyedDocument();

        CommandField userName = new CommandField("createUser", FieldType.STRING, user.getName());
        doc.addChild(userName);

        addUserFields(doc, user);

        return doc;
    }

    /**
     * Copies the top-level children of the user's document into a subdocument that carries the
     * same name. addUserFields then renames it to customData.
     */
    private CommandSubdocument toNamedDocument(KeyedDocument keyedDocument) {
        CommandSubdocument result = new CommandSubdocument(keyedDocument.getName());
        Iterator<CommandField> it = keyedDocument.getChildren().iterator();
        while (it.hasNext()) {
            CommandField field = it.next();
            result.addChild(field);
        }
        return result;
    }

    private void createUserOnServer(MongoDatabase db, User user) {
        Logger.debug("adding user " + user.getName());

        KeyedDocument command = toCreateUserCommand(user);

        Document response = db.runCommand(DocumentConverter.toDocument(command), ReadPreference.primary());
        if (!CommandResults.isOk(response)) {
            throw new IllegalArgumentException(response.toJson());
        }
    }

    /**
     * oldName goes only to the task. The callback gets just the updated User.
     */
    public void updateUserAsync(
            ConnectionEnvironment conn,
            String dbName,
            User user,
            String oldName,
            Function<User, Void> fetcher,
            Consumer<Throwable> continuation,
            Executor taskExecutor) {
        AsyncRunner.run(new UserUpdateTask(this, conn, dbName, user, oldName), taskExecutor,
                new UserUpdateCallback(this, continuation, fetcher, user));
    }

    /**
     * As with createUser, the updateUser key must be the first field of the command.
     */
    private KeyedDocument toUpdateUserCommand(User newUser) {

        KeyedDocument command = new KeyedDocument();

        CommandField userName = new CommandField("updateUser", FieldType.STRING, newUser.getName());
        command.addChild(userName);

        addUserFields(command, newUser);

        return command;
    }

    private void addUserFields(KeyedDocument doc, User user) {
        // The pwd field is filled from getDescription(), and only when that value is non-null and
        // non-empty. An update without it leaves the stored password as it is.
        if (!Strings.isNullOrEmpty(user.getDescription())) {
            CommandField password = new CommandField("pwd", FieldType.STRING, user.getDescription());
            doc.addChild(password);
        }

        CommandSubdocument custom = toNamedDocument(user.getDocument());
        custom.setName("customData");

        doc.addChild(custom);

        // The roles array is written even when it is empty. For updateUser it therefore replaces
        // the user's whole role list.
        ArrayField roles = toRolesDocument(user.getRoles());
        doc.addChild(roles);
    }

    private void updateUserOnServer(MongoDatabase db, User user) {
        Logger.debug("Updating user " + user.getName());

        Document command = DocumentConverter.toDocument(toUpdateUserCommand(user));
        Document response = db.runCommand(command, ReadPreference.primary());

        if (!CommandResults.isOk(response)) {
            throw new IllegalArgumentException(response.toJson());
        }
    }

    /**
     * current is a one-element array that serves as a mutable holder shared by the task and the
     * callback, and fetched is a list they also share. Neither holder is returned to the caller.
     */
    public void dropUsersAsync(
            ConnectionEnvironment conn,
            String dbName,
            List<User> user,
            Consumer<List<User>> continuation,
            BatchCallback<User> batchCallback,
            Executor taskExecutor) {
        User[] current = new User[]{null};
        ArrayList<User> fetched = new ArrayList<>();
        AsyncRunner.run(
                new UserDropTask(this, conn, dbName, user, current, fetched), taskExecutor,
                new UserDropCallback(this, batchCallback, fetched, current, continuation));
    }

    private KeyedDocument toDropUserCommand(String user) {
        KeyedDocument doc = new KeyedDocument();
        CommandField userName = new CommandField("dropUser", FieldType.STRING, user);
        doc.addChild(userName);
        return doc;
    }

    /**
     * Package-private, so same-package code outside this class can call it. It throws
     * IllegalArgumentException with the reply JSON when the server does not confirm the drop.
     */
    final void dropUserOnServer(MongoDatabase db, String user) {
        Logger.debug("dropping user " + user);
        KeyedDocument command = toDropUserCommand(user);
        Document response = db.runCommand(DocumentConverter.toDocument(command), ReadPreference.primary());

        if (!CommandResults.isOk(response)) {
            throw new IllegalArgumentException(response.toJson());
        }
    }

    /**
     * Uses the same shared-holder pattern as dropUsersAsync. The task receives the users and
     * roles, and the callback also gets the roles list.
     */
    public void updateUsersAsync(
            ConnectionEnvironment conn,
            List<User> users,
            List<Role> roles,
            Consumer<List<User>> continuation,
            BatchCallback<User> batchCallback,
            Executor taskExecutor) {
        ArrayList<User> fetched = new ArrayList<>();
        User[] current = new User[]{null};
        AsyncRunner.run(
                new UserGrantTask(this, users, conn, current, roles, fetched), taskExecutor,
                new UserDropBatchCallback(this, fetched, roles, batchCallback, current, continuation));
    }

    /**
     * The map pairs each user with its role list. The same map is passed to both the task and the
     * callback.
     */
    public void importUsersAsync(
            ConnectionEnvironment conn,
            Map<User, List<Role>> users,
            Consumer<List<User>> continuation,
            BatchCallback<User> batchCallback,
            Executor taskExecutor) {
        ArrayList<User> fetched = new ArrayList<>();
        User[] current = new User[]{null};
        AsyncRunner.run(
                new UserImportTask(this, users, conn, current, fetched), taskExecutor,
                new UserImportCallback(this, fetched, users, batchCallback, current, continuation));
    }

    /**
     * A user without a custom-data document still yields a JSON object, namely "{\n}", rather than
     * null or an empty string.
     */
    public String customDataToJson(User user) {
        if (user.getDocument() == null) {
            return "{\n}";
        }
        return new JsonWriter().write(user.getDocument());
    }

    public void fetchRoleAsync(
            ConnectionEnvironment conn,
            Role fetchedRole,
            boolean showPrivileges,
            Consumer<Role> fetcher,
            BiConsumer<Role, RuntimeException> continuation,
            Executor taskExecutor) {
        // A raw list is shared between the RoleFetchTask and the RoleFetchCallback. Failures reach
        // continuation together with the requested role.
        ArrayList roles = new ArrayList();
        AsyncRunner.run(new RoleFetchTask(this, showPrivileges, conn, fetchedRole, roles),
                taskExecutor,
                new RoleFetchCallback(this, continuation, roles, fetcher));
    }

    /**
     * Returns actions only when conn.supports(2.6.0). Each action is kept when
     * conn.supports(required) is true and it either has no excluded version or
     * conn.supports(excluded) is false. For a CSV type "X-Y", the action therefore appears on
     * servers that support X but not Y. The result order follows HashMap iteration.
     */
    public List listAvailablePrivileges(ConnectionEnvironment conn) {
        List res;
        // privileges are only supported since MongoDB 2.6
        if (conn.supports(ServerVersion.of(2, 6, 0))) {
            res = new ArrayList(privilegeActions.size());
            Set<Map.Entry> entries = privilegeActions.entrySet();
            for (Map.Entry e : entries) {
                ServerVersion required = (ServerVersion) ((PrivilegeInfo) e.getValue()).requiredType;
                ServerVersion excluded = (ServerVersion) ((PrivilegeInfo) e.getValue()).excludedType;
                if (conn.supports(required)
                        && (excluded == null
                        || !conn.supports(excluded))) {
                    res.add(new PrivilegeAction((String) e.getKey(), (String) ((PrivilegeInfo) e.getValue()).description));
                }
            }
        } else {
            res = new ArrayList();
        }
        return res;
    }

    /**
     * Never returns null. Both an unknown action and one with a null description yield "".
     */
    private String lookupPrivilegeType(String action) {
        String descr = "";
        if (privilegeActions.get(action) == null) {
            return "";
        }
        descr = (String) ((PrivilegeInfo) privilegeActions.get(action)).description;
        if (descr == null) {
            descr = "";
        }
        return descr;
    }

    /**
     * createRole must be the first key. addRoleFields then appends the privileges and roles
     * arrays, taken from getPrivileges() and getSubRoles(). Extra privileges and inherited roles
     * are not sent.
     */
    private KeyedDocument toCreateRoleCommand(Role role) {
        KeyedDocument command = new KeyedDocument();

        CommandField userName = new CommandField("createRole", FieldType.STRING, role.getName());
        command.addChild(userName);

        addRoleFields(command, role);

        return command;
    }

    /**
     * The same Role instance goes to the task and to the callback, and the callback also receives
     * the executor-independent continuation.
     */
    public void createRoleAsync(
            ConnectionEnvironment conn,
            Role role,
            Consumer<Role> fetcher,
            BiConsumer<Role, Throwable> continuation,
            Executor executor) {
        AsyncRunner.run(new RoleCreateTask(this, conn, role), executor,
                new RoleCreateCallback(this, continuation, role, fetcher));
    }

    /**
     * Refuses with a RuntimeException when the role's database, its identifier, is not in
     * conn.getDatabaseNames(), before any command is sent. A server rejection throws a checked
     * Exception carrying the reply JSON. On success the same Role object is returned.
     */
    public Role createRoleOnServer(ConnectionEnvironment conn, Role role) throws Exception {
        List<String> databases = conn.getDatabaseNames();

        if (databases.contains(role.getIdentifier())) {
            MongoDatabase currentDb = conn.getDatabase(role.getIdentifier());

            KeyedDocument command = toCreateRoleCommand(role);

            Document doc = DocumentConverter.toDocument(command);
            Document response = currentDb.runCommand(doc, ReadPreference.primary());

            if (!CommandResults.isOk(response)) {
                throw new Exception(response.toJson());
            }
        } else {
            throw new RuntimeException("Role \"" + role.getName()
                    + "\" cannot be assigned, since it belongs to the database \""
                    + role.getIdentifier() + "\", which does not exist on the target server.");
        }
        return role;
    }

    /**
     * Uses the same script form as createUserScript: a use line, then db.runCommand(<createRole
     * json>);.
     */
    public String createRoleScript(String database, Role role) {
        StringBuilder script = new StringBuilder();

        script.append("use ")
                .append(database)
                .append('\n');

        script.append(wrapInRunCommand(toCreateRoleCommand(role)));

        return script.toString();
    }

    /**
     * Package-private and built like toCreateRoleCommand. Because addRoleFields always writes both
     * arrays, the update replaces the role's privileges and sub-roles.
     */
    KeyedDocument toUpdateRoleCommand(Role role) {

        KeyedDocument command = new KeyedDocument();

        CommandField roleName = new CommandField("updateRole", FieldType.STRING, role.getName());
        command.addChild(roleName);

        addRoleFields(command, role);

        return command;

    }

    /**
     * The updated Role is the object shared by the task and the callback.
     */
    public void updateRoleAsync(
            ConnectionEnvironment conn,
            Role updated,
            Consumer<Role> fetcher,
            BiConsumer<Role, Throwable> continuation,
            Executor executor) {
        AsyncRunner.run(new RoleUpdateTask(this, conn, updated),
                executor, new RoleUpdateCallback(this, continuation, updated, fetcher));
    }

    public String updateRoleScript(String database, Role role) {
        StringBuilder script = new StringBuilder();

        script.append("use ")
                .append(database)
                .append('\n');

        script.append(wrapInRunCommand(toUpdateRoleCommand(role)));

        return script.toString();
    }

    /**
     * Mirrors parseResource: cluster takes precedence, then anyResource, and otherwise db and
     * collection are written even when empty.
     */
    private CommandSubdocument toResourceDocument(PrivilegeResource resource) {
        CommandSubdocument res = new CommandSubdocument("resource");

        if (resource.isCluster()) {
            CommandField cluster = new CommandField("cluster", FieldType.BOOLEAN, true);
            res.addChild(cluster);
        } else if (resource.isAnyResource()) {
            CommandField anyResource = new CommandField("anyResource", FieldType.BOOLEAN, true);
            res.addChild(anyResource);
        } else {
            CommandField db = new CommandField("db", FieldType.STRING, resource.getDatabase());
            res.addChild(db);

            CommandField collection = new CommandField("collection", FieldType.STRING, resource.getCollection());
            res.addChild(collection);
        }

        return res;
    }

    /**
     * The array elements are keyed by their index as a string, following the BSON array layout.
     * For example, [find, insert] becomes "0" → find and "1" → insert.
     */
    private ArrayField toActionsDocument(List attributes) {
        ArrayField actions = new ArrayField("actions");

        for (int i = 0; i < attributes.size(); i++) {
            PrivilegeAction a = (PrivilegeAction) attributes.get(i);
            CommandField action = new CommandField(Integer.toString(i), FieldType.STRING, a.getName());
            actions.append(action);
        }

        return actions;
    }

    /**
     * The variable is reused. Privileges come first and then sub-roles under the roles key.
     */
    private void addRoleFields(KeyedDocument doc, Role role) {
        ArrayField docd = toPrivilegesDocument(role.getPrivileges());
        doc.addChild(docd);

        docd = toRolesDocument(role.getSubRoles());
        doc.addChild(docd);
    }

    private ArrayField toPrivilegesDocument(List<Privilege> privileges) {
        ArrayField array = new ArrayField("privileges");

        privileges.forEach((p) -> {
            array.append(toPrivilegeDocument(p));
        });

        return array;
    }

    private CommandSubdocument toPrivilegeDocument(Privilege p) {
        // Array elements carry an empty name; only their position within the privileges array
        // matters.
        CommandSubdocument privDoc = new CommandSubdocument("");

        privDoc.addChild(toResourceDocument(p.getResource()));
        privDoc.addChild(toActionsDocument(p.getAttributes()));

        return privDoc;
    }

    /**
     * Each role becomes a {role, db} subdocument, with db taken from getIdentifier(). The array
     * keeps the list's iteration order.
     */
    private ArrayField toRolesDocument(List roles) {
        ArrayField rolesDoc = new ArrayField(ROLES_FIELD);

        Iterator it = roles.iterator();

        while (it.hasNext()) {
            Role r = (Role) it.next();

            CommandSubdocument roleDoc = new CommandSubdocument("");

            CommandField roleName = new CommandField("role", FieldType.STRING, r.getName());
            roleDoc.addChild(roleName);

            CommandField dbField = new CommandField("db", FieldType.STRING, r.getIdentifier());
            roleDoc.addChild(dbField);

            rolesDoc.append(roleDoc);
        }

        return rolesDoc;
    }

    /**
     * Uses the same shared-holder pattern as dropUsersAsync, here typed for Role.
     */
    public void dropRolesAsync(
            ConnectionEnvironment conn,
            List<Role> roles,
            Consumer<List<Role>> continuation,
            BatchCallback<Role> batchCallback,
            Executor taskExecutor) {
        ArrayList<Role> fetched = new ArrayList<>();
        Role[] current = new Role[]{null};
        AsyncRunner.run(new RoleDropTask(this, roles, conn, current, fetched), taskExecutor,
                new RoleDropCallback(this, batchCallback, fetched, current, continuation));
    }

    /**
     * The role is dropped in the database named by its identifier. The command is built as a plain
     * Document instead of a KeyedDocument.
     */
    public void dropRoleOnServer(ConnectionEnvironment conn, Role role) {
        MongoDatabase db = conn.getDatabase(role.getIdentifier());
        Document cmd = new Document("dropRole", role.getName());
        Document response = db.runCommand(cmd, ReadPreference.primary());

        if (!CommandResults.isOk(response)) {
            throw new IllegalArgumentException(response.toJson());
        }
    }

    /**
     * Delegates to the shared parser, always passing true as the second argument. A
     * JsonParseException from the parser propagates to the caller.
     */
    public KeyedDocument parseUser(String srcString) throws JsonParseException {
        return userParser.parse(srcString, true);
    }

}
