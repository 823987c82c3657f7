package t3.utils;

import java.util.List;

/**
 * Told how a batch of work on several items ended early: the items done, the item that failed
 * (null when unknown) and the error.
 */
@FunctionalInterface
public interface BatchCallback<T> {

    /**
     * Called once the batch stops. failed may be null, so check it before use.
     */
    void accept(List<T> done, T failed, Throwable error);
}
