/*
 * Drops each user in turn from a single database, found once by dbName. The actual drop is left to
 * owner.dropUserOnServer. userHolder[0] tracks the user being handled, and dropped collects the
 * users removed so far.
 */
package t3.utils.mongoaccess;

import com.mongodb.client.MongoDatabase;

import java.util.List;

import t3.utils.aw.roles.User;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.tasks.db.DbTask;

class UserDropTask extends DbTask {

    final ConnectionEnvironment dbProvider;
    final String dbName;
    final List users;
    final User[] userHolder;
    final List dropped;
    final MongoAccessManager owner;

    UserDropTask(MongoAccessManager owner, ConnectionEnvironment dbProvider, String dbName,
                 List users, User[] userHolder, List dropped) {
        this.owner = owner;
        this.dbProvider = dbProvider;
        this.dbName = dbName;
        this.users = users;
        this.userHolder = userHolder;
        this.dropped = dropped;
    }

    @Override
    public void execute() {
        // Every user in the list is dropped from this one database. Their own identifiers are not
        // used.
        MongoDatabase db = dbProvider.getDatabase(dbName);
        for (Object ell : users) {
            User u = (User) ell;
            // Set before the drop, so if dropUserOnServer throws it names that user. Users after
            // it are never reached.
            userHolder[0] = u;
            owner.dropUserOnServer(db, u.getName());
            dropped.add(u);
        }
    }
}
