package t3.utils.mongoaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import t3.utils.BatchCallback;
import t3.utils.aw.roles.User;
import t3.utils.tasks.db.DbCallback;

/**
 * Adds roles back to every local user before dispatching, for both outcomes. Then it hands off to
 * applier on failure or to onDone otherwise.
 */
class UserDropBatchCallback extends DbCallback {

    final ArrayList users;
    final List roles;
    final BatchCallback applier;
    final User[] userHolder;
    final Consumer onDone;
    final MongoAccessManager owner;

    UserDropBatchCallback(MongoAccessManager owner, ArrayList users, List roles, BatchCallback applier,
                          User[] userHolder, Consumer onDone) {
        this.owner = owner;
        this.users = users;
        this.roles = roles;
        this.applier = applier;
        this.userHolder = userHolder;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        for (Object element : users) {
            User curr = (User) element;
            curr.addRoles(roles);
        }
        if (isFailed()) {
            applier.accept(users, userHolder[0], getResult());
        } else {
            onDone.accept(users);
        }
    }
}
