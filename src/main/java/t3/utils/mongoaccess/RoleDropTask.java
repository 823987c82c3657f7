/*
 * Drops each role in turn from the database named by that role's identifier. The first role whose
 * command result is not ok stops the loop with an exception. roleHolder and dropped are shared
 * with the caller, so they show which role was being dropped last and which roles were removed
 * before the stop.
 */
package t3.utils.mongoaccess;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.util.List;

import org.bson.Document;

import t3.utils.aw.roles.Role;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.command.CommandResults;
import t3.utils.tasks.db.DbTask;

class RoleDropTask extends DbTask {

    final List roles;
    final ConnectionEnvironment dbProvider;
    final Role[] roleHolder;
    final List dropped;
    final MongoAccessManager owner;

    RoleDropTask(MongoAccessManager owner, List roles, ConnectionEnvironment dbProvider, Role[] roleHolder,
                 List dropped) {
        this.owner = owner;
        this.roles = roles;
        this.dbProvider = dbProvider;
        this.roleHolder = roleHolder;
        this.dropped = dropped;
    }

    @Override
    public void execute() {
        for (Object ell : roles) {
            Role r = (Role) ell;
            // Each role picks its own database, so one list can cover roles from several
            // databases.
            MongoDatabase db = dbProvider.getDatabase(r.getIdentifier());
            // Set before the command runs, so after a failure it still names the role that failed.
            roleHolder[0] = r;
            Document result = db.runCommand(
                    new Document("dropRole", r.getName()), ReadPreference.primary());
            if (!CommandResults.isOk(result)) {
                // The exception ends the loop, so later roles are never tried and stay out of
                // dropped.
                throw new IllegalArgumentException(result.toJson());
            }
            dropped.add(r);
        }
    }
}
