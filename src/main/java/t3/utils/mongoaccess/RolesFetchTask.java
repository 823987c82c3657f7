/*
 * Reads the roles of the database dbName through the owner and appends them to fetched, a list the
 * caller passes in and reads after execute.
 */
package t3.utils.mongoaccess;

import java.util.ArrayList;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.Role;
import t3.utils.tasks.db.DbTask;

/**
 * Reads the roles of one database into fetched.
 */
class RolesFetchTask extends DbTask {

    final MongoAccessManager owner;
    final ConnectionEnvironment conn;
    final String dbName;
    final boolean showBuiltInRoles;
    final boolean showPrivileges;
    final ArrayList<Role> fetched;

    RolesFetchTask(MongoAccessManager owner, ConnectionEnvironment conn, String dbName, boolean showBuiltInRoles,
                   boolean showPrivileges, ArrayList<Role> fetched) {
        this.owner = owner;
        this.conn = conn;
        this.dbName = dbName;
        this.showBuiltInRoles = showBuiltInRoles;
        this.showPrivileges = showPrivileges;
        this.fetched = fetched;
    }

    @Override
    public void execute() {
        // addAll appends, so roles already in fetched stay and a second run adds them again; both
        // flags go straight to the owner.
        fetched.addAll(owner.getRoles(conn, dbName, showBuiltInRoles, showPrivileges));
    }
}
