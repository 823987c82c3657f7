package t3.utils.mongoaccess;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.utils.aw.roles.Role;
import t3.utils.tasks.db.DbCallback;

/**
 * On success, onSuccess receives the created role and the result. On failure, onFailure receives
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
        if (isSuccess()) {
            onSuccess.accept(role, getResult());
        } else {
            onFailure.accept(role);
        }
    }
}
