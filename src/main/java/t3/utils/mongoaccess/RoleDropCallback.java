package t3.utils.mongoaccess;

import java.util.List;
import java.util.function.Consumer;

import t3.utils.BatchCallback;
import t3.utils.aw.roles.Role;
import t3.utils.tasks.db.DbCallback;

/**
 * On failure, applier receives the roles, the last role attempted (roleHolder[0]) and the result.
 * Otherwise onDone receives the roles.
 */
class RoleDropCallback extends DbCallback {

    final BatchCallback applier;
    final List roles;
    final Role[] roleHolder;
    final Consumer onDone;
    final MongoAccessManager owner;

    RoleDropCallback(MongoAccessManager owner, BatchCallback applier, List roles, Role[] roleHolder, Consumer onDone) {
        this.owner = owner;
        this.applier = applier;
        this.roles = roles;
        this.roleHolder = roleHolder;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        if (isFailed()) {
            applier.accept(roles, roleHolder[0], getResult());
        } else {
            onDone.accept(roles);
        }
    }
}
