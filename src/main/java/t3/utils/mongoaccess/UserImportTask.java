/*
 * Revokes roles from users. rolesByUser maps each User to the list of Roles to remove, and each
 * entry becomes one revokeRolesFromUser command on the database named by that user's identifier.
 * The entries are handled one at a time, in the map's iteration order. userHolder[0] tracks the
 * user being handled, and revoked collects the users done so far. The first result that is not ok
 * throws and ends the batch.
 */
package t3.utils.mongoaccess;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import t3.utils.aw.roles.Role;
import t3.utils.aw.roles.User;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.command.CommandResults;
import t3.utils.tasks.db.DbTask;

class UserImportTask extends DbTask {

    final Map rolesByUser;
    final ConnectionEnvironment dbProvider;
    final User[] userHolder;
    final List revoked;
    final MongoAccessManager owner;

    UserImportTask(MongoAccessManager owner, Map rolesByUser, ConnectionEnvironment dbProvider, User[] userHolder,
                   List revoked) {
        this.owner = owner;
        this.rolesByUser = rolesByUser;
        this.dbProvider = dbProvider;
        this.userHolder = userHolder;
        this.revoked = revoked;
    }

    @Override
    public void execute() {
        for (Object kvo : rolesByUser.entrySet()) {
            Map.Entry kv = (Map.Entry) kvo;
            User u = (User) kv.getKey();
            List roles = (List) kv.getValue();
            // The database comes from the user's identifier, while each role document carries its
            // own db. So roles from other databases can be revoked.
            MongoDatabase db = dbProvider.getDatabase(u.getIdentifier());
            // Written before the command runs, so after a failure it points at the user whose
            // revoke failed.
            userHolder[0] = u;
            // For user "ann" mapped to [reader@sales], this builds {revokeRolesFromUser: "ann",
            // roles: [{role: "reader", db: "sales"}]}.
            Document doc = new Document()
                    .append("revokeRolesFromUser", u.getName());
            List r = new ArrayList();
            for (Object o : roles) {
                Role role = (Role) o;
                r.add(new Document()
                        .append("role", role.getName())
                        .append("db", role.getIdentifier()));
            }
            doc.append("roles", r);
            Document result = db.runCommand(doc, ReadPreference.primary());
            if (!CommandResults.isOk(result)) {
                // Thrown before revoked.add, so revoked holds only the users whose commands came
                // back ok before this one.
                throw new IllegalArgumentException(result.toJson());
            }
            revoked.add(u);
        }
    }
}
