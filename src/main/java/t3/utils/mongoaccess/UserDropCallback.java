package t3.utils.mongoaccess;

import java.util.List;
import java.util.function.Consumer;

import t3.utils.BatchCallback;
import t3.utils.aw.roles.User;
import t3.utils.tasks.db.DbCallback;

/**
 * On failure, applier receives the users, the last user attempted (userHolder[0]) and the result.
 * Otherwise onDone receives the users.
 */
class UserDropCallback extends DbCallback {

    final BatchCallback applier;
    final List users;
    final User[] userHolder;
    final Consumer onDone;
    final MongoAccessManager owner;

    UserDropCallback(MongoAccessManager owner, BatchCallback applier, List users, User[] userHolder, Consumer onDone) {
        this.owner = owner;
        this.applier = applier;
        this.users = users;
        this.userHolder = userHolder;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        if (isFailed()) {
            applier.accept(users, userHolder[0], getResult());
        } else {
            onDone.accept(users);
        }
    }
}
