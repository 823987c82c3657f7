package t3.utils.mongoaccess;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.User;
import t3.utils.tasks.db.DbTask;

/**
 * Updates the user in the database dbName. The server cannot rename a user, so a new name drops
 * the user under oldName and creates it again under the new one.
 */
class UserUpdateTask extends DbTask {

    final MongoAccessManager owner;
    final ConnectionEnvironment conn;
    final String dbName;
    final User user;
    final String oldName;

    UserUpdateTask(MongoAccessManager owner, ConnectionEnvironment conn, String dbName, User user, String oldName) {
        this.owner = owner;
        this.conn = conn;
        this.dbName = dbName;
        this.user = user;
        this.oldName = oldName;
    }

    @Override
    public void execute() {
        // With an unchanged name, the user is updated in place and keeps its identity on the
        // server.
        if (user.getName().equals(oldName)) {
            owner.updateUserSync(conn, dbName, user);
        } else {
            // The drop comes before the create, so the two names never exist side by side. If the
            // create then fails, neither name remains.
            owner.dropUserOnServer(conn.getDatabase(dbName), oldName);
            owner.createUserSync(conn, dbName, user);
        }
    }
}
