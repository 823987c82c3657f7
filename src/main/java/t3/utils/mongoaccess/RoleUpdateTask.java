/*
 * Builds the owner's updateRole command for the role, converts it to a BSON document and runs it
 * on the database named by the role's identifier.
 */
package t3.utils.mongoaccess;

import com.mongodb.ReadPreference;

import org.bson.Document;

import app.utils.connman.ConnectionEnvironment;
import t3.utils.aw.roles.Role;
import t3.utils.command.CommandResults;
import t3.utils.convert.DocumentConverter;
import t3.utils.tasks.db.DbTask;

/**
 * Replaces the privileges and sub-roles of the role with updateRole, in the database named by its
 * identifier.
 */
class RoleUpdateTask extends DbTask {

    final MongoAccessManager owner;
    final ConnectionEnvironment conn;
    final Role role;

    RoleUpdateTask(MongoAccessManager owner, ConnectionEnvironment conn, Role role) {
        this.owner = owner;
        this.conn = conn;
        this.role = role;
    }

    @Override
    public void execute() {
        Document command = DocumentConverter.toDocument(owner.toUpdateRoleCommand(role));
        // The primary read preference sends the command to the replica set member that accepts
        // writes.
        Document response = conn.getDatabase(role.getIdentifier()).runCommand(command, ReadPreference.primary());
        // A reply without success becomes an IllegalArgumentException holding the whole reply as
        // JSON, so the failure reaches whoever runs the task.
        if (!CommandResults.isOk(response)) {
            throw new IllegalArgumentException(response.toJson());
        }
    }
}
