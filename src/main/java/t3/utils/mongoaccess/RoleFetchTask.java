/*
 * Reads one role again through the owner and adds each returned role that matches it to roles, a
 * list the caller passes in and reads after execute.
 */
package t3.utils.mongoaccess;

import java.util.ArrayList;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.Role;
import t3.utils.tasks.db.DbTask;

/**
 * Reads the role again from its database into roles; roles stays empty when the role is gone.
 */
class RoleFetchTask extends DbTask {

    final MongoAccessManager owner;
    final boolean showPrivileges;
    final ConnectionEnvironment conn;
    final Role fetchedRole;
    final ArrayList roles;

    RoleFetchTask(MongoAccessManager owner, boolean showPrivileges, ConnectionEnvironment conn, Role fetchedRole,
                  ArrayList roles) {
        this.owner = owner;
        this.showPrivileges = showPrivileges;
        this.conn = conn;
        this.fetchedRole = fetchedRole;
        this.roles = roles;
    }

    @Override
    public void execute() {
        // Roles are read from the database named by the role's identifier; true sits where the
        // roles list call passes showBuiltInRoles.
        for (Role role : owner.getRoles(conn, fetchedRole.getIdentifier(), true, showPrivileges)) {
            // Only roles matching the asked-for one are kept; if none match, the list stays as it
            // was.
            if (role.matches(fetchedRole)) {
                roles.add(role);
            }
        }
    }
}
