package t3.utils.mongoaccess;

import com.google.common.base.Function;

import java.util.function.Consumer;

import t3.utils.aw.roles.UserList;
import t3.utils.tasks.db.DbCallback;

/**
 * On failure, onSuccess receives the error. Otherwise target goes to onFailure, and its
 * return value is ignored.
 */
class UsersFetchCallback extends DbCallback {

    final Consumer onSuccess;
    final Function onFailure;
    final UserList target;
    final MongoAccessManager owner;

    UsersFetchCallback(MongoAccessManager owner, Consumer onSuccess, Function onFailure, UserList target) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (isFailed()) {
            onSuccess.accept(getResult());
        } else {
            onFailure.apply(target);
        }
    }
}
