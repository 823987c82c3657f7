package t3.utils.mongoaccess;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.utils.tasks.db.DbCallback;

/**
 * On success, onSuccess receives the list together with the result. On failure, onFailure receives
 * only the list.
 */
class RoleFetchCallback extends DbCallback {

    final BiConsumer onSuccess;
    final List list;
    final Consumer onFailure;
    final MongoAccessManager owner;

    RoleFetchCallback(MongoAccessManager owner, BiConsumer onSuccess, List list, Consumer onFailure) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.list = list;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        if (isSuccess()) {
            onSuccess.accept(list, getResult());
        } else {
            onFailure.accept(list);
        }
    }
}
