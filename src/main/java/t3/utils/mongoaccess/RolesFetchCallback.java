package t3.utils.mongoaccess;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.function.Consumer;

import t3.utils.tasks.db.DbCallback;

/**
 * On failure, onSuccess receives the result, the error. Otherwise roles goes to onFailure, and its
 * return value is ignored.
 */
class RolesFetchCallback extends DbCallback {

    final Consumer onSuccess;
    final Function onFailure;
    final ArrayList roles;
    final MongoAccessManager owner;

    RolesFetchCallback(MongoAccessManager owner, Consumer onSuccess, Function onFailure, ArrayList roles) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.roles = roles;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (isFailed()) {
            onSuccess.accept(getResult());
        } else {
            onFailure.apply(roles);
        }
    }
}
