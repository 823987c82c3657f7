/*
 * A task without a result that may throw anything, usable as a ThrowingSupplier.
 */
package t3.utils;

@FunctionalInterface
public interface ThrowingRunnable extends ThrowingSupplier {
    void run() throws Throwable;

    @Override
    default Object get() throws Throwable {
        // As a supplier it runs the task and gives null.
        run();
        return null;
    }
}
