package t3.utils.mongoaccess;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.utils.aw.roles.Role;
import t3.utils.tasks.db.DbCallback;

/**
 * When the task failed, onSuccess receives the role and the result. Otherwise onFailure receives
 * just the role.
 */
class RoleCreateCallback extends DbCallback {

    final BiConsumer onSuccess;
    final Role role;
    final Consumer onFailure;
    final MongoAccessManager owner;

    RoleCreateCallback(MongoAccessManager owner, BiConsumer onSuccess, Role role, Consumer onFailure) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.role = role;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        if (isFailed()) {
            onSuccess.accept(role, getResult());
        } else {
            onFailure.accept(role);
        }
    }
}
