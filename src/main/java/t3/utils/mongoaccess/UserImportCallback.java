/*
 * After a batch revoke, removes from each in-memory user the roles that rolesByUser maps to it.
 * This happens whatever the outcome. It then hands the users to applier with the last attempted
 * user and the result if isFailed() is true, or to onDone otherwise.
 */
package t3.utils.mongoaccess;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import t3.utils.BatchCallback;
import t3.utils.aw.roles.User;
import t3.utils.tasks.db.DbCallback;

/**
 * Passes users, the last user attempted and the result to applier on failure, or the users to
 * onDone otherwise.
 */
class UserImportCallback extends DbCallback {

    final List users;
    final Map rolesByUser;
    final BatchCallback applier;
    final User[] userHolder;
    final Consumer onDone;
    final MongoAccessManager owner;

    UserImportCallback(MongoAccessManager owner, List users, Map rolesByUser, BatchCallback applier, User[] userHolder,
                       Consumer onDone) {
        this.owner = owner;
        this.users = users;
        this.rolesByUser = rolesByUser;
        this.applier = applier;
        this.userHolder = userHolder;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        // Removes the mapped roles from every user in the list, not just the ones the task
        // reached. This runs before either callback, so both see the updated users.
        for (Object element : users) {
            User curr = (User) element;
            // Looked up by the User itself, so this relies on the map's key lookup matching the
            // entries in users.
            List roles = (List) rolesByUser.get(curr);
            curr.removeRoles(roles);
        }
        if (isFailed()) {
            applier.accept(users, userHolder[0], getResult());
        } else {
            onDone.accept(users);
        }
    }
}
