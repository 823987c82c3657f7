/*
 * Creates the user in the database dbName by calling the owner's createUserSync on the given
 * connection when execute runs; the task holds only the values it passes on.
 */
package t3.utils.mongoaccess;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.User;
import t3.utils.tasks.db.DbTask;

/**
 * Creates the user in the database dbName.
 */
class UserCreateTask extends DbTask {

    final MongoAccessManager owner;
    final ConnectionEnvironment conn;
    final String dbName;
    final User user;

    UserCreateTask(MongoAccessManager owner, ConnectionEnvironment conn, String dbName, User user) {
        this.owner = owner;
        this.conn = conn;
        this.dbName = dbName;
        this.user = user;
    }

    @Override
    public void execute() {
        owner.createUserSync(conn, dbName, user);
    }
}
