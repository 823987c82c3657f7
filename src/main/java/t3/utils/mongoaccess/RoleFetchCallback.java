package t3.utils.mongoaccess;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import t3.utils.tasks.db.DbCallback;

/**
 * On failure, onSuccess receives the list together with the result. Otherwise onFailure receives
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
        if (isFailed()) {
            onSuccess.accept(list, getResult());
        } else {
            onFailure.accept(list);
        }
    }
}
