/*
 * Runs the creation of one role on the given connection by handing it to the owner's
 * createRoleOnServer.
 */
package t3.utils.mongoaccess;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.Role;
import t3.utils.tasks.db.DbTask;

/**
 * Creates the role in the database named by its identifier.
 */
class RoleCreateTask extends DbTask {

    final MongoAccessManager owner;
    final ConnectionEnvironment conn;
    final Role role;

    RoleCreateTask(MongoAccessManager owner, ConnectionEnvironment conn, Role role) {
        this.owner = owner;
        this.conn = conn;
        this.role = role;
    }

    @Override
    public void execute() throws Exception {
        // Any exception from the owner passes out of execute, which declares throws Exception.
        owner.createRoleOnServer(conn, role);
    }
}
