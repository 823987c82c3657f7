package t3.utils.mongoaccess;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.UserList;
import t3.utils.tasks.db.DbTask;

/**
 * Reads the users of one database, with the source of their roles, into usrList.
 */
class UsersFetchTask extends DbTask {

    final MongoAccessManager owner;
    final ConnectionEnvironment conn;
    final String dbName;
    final UserList usrList;

    UsersFetchTask(MongoAccessManager owner, ConnectionEnvironment conn, String dbName, UserList usrList) {
        this.owner = owner;
        this.conn = conn;
        this.dbName = dbName;
        this.usrList = usrList;
    }

    @Override
    public void execute() {
        // The owner fills usrList in place. The task returns nothing of its own.
        owner.collectUsersAndRoles(conn, dbName, usrList);
    }
}
