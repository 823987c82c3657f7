/*
 * Grants the same set of roles to each user in turn by sending a grantRolesToUser command to the
 * database named by the user's identifier. It stops at the first result that is not ok.
 * userHolder[0] names the user being processed, and granted lists the users that were granted
 * before any stop, so the caller can tell how far the batch got.
 */
package t3.utils.mongoaccess;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.User;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.command.CommandResults;
import t3.utils.tasks.db.DbTask;

class UserGrantTask extends DbTask {

    final List users;
    final ConnectionEnvironment dbProvider;
    final User[] userHolder;
    final List roles;
    final ArrayList granted;
    final MongoAccessManager owner;

    UserGrantTask(MongoAccessManager owner, List users, ConnectionEnvironment dbProvider, User[] userHolder,
                  List roles, ArrayList granted) {
        this.owner = owner;
        this.users = users;
        this.dbProvider = dbProvider;
        this.userHolder = userHolder;
        this.roles = roles;
        this.granted = granted;
    }

    @Override
    public void execute() {
        for (Object ell : users) {
            User u = (User) ell;
            MongoDatabase db = dbProvider.getDatabase(u.getIdentifier());
            userHolder[0] = u;
            // For user "bob" and a role "reader" on "sales", the command is {grantRolesToUser:
            // "bob", roles: [{role: "reader", db: "sales"}]}.
            Document doc = new Document()
                    .append("grantRolesToUser", u.getName());
            // This list is rebuilt for every user even though roles is the same for all of them.
            // An empty roles list sends an empty array.
            List r = new ArrayList();
            for (Object element : roles) {
                Role role = (Role) element;
                r.add(new Document()
                        .append("role", role.getName())
                        .append("db", role.getIdentifier()));
            }
            doc.append("roles", r);
            // Sent with primary read preference, so the command goes to the primary.
            Document result = db.runCommand(doc, ReadPreference.primary());
            if (!CommandResults.isOk(result)) {
                // Throwing here skips granted.add, so the failing user and every later user stay
                // out of granted.
                throw new IllegalArgumentException(result.toJson());
            }
            granted.add(u);
        }
    }
}
