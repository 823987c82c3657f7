package t3.utils.mongoaccess;

import com.google.common.base.Function;

import java.util.function.Consumer;

import t3.utils.aw.roles.User;
import t3.utils.tasks.db.DbCallback;

/**
 * On failure, onSuccess receives the error. Otherwise the user goes to onFailure, and its return
 * value is ignored.
 */
class UserCreateCallback extends DbCallback {

    final Consumer onSuccess;
    final Function onFailure;
    final User user;
    final MongoAccessManager owner;

    UserCreateCallback(MongoAccessManager owner, Consumer onSuccess, Function onFailure, User user) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.user = user;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (isFailed()) {
            onSuccess.accept(getResult());
        } else {
            onFailure.apply(user);
        }
    }
}
