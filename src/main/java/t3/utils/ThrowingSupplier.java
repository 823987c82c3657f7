/*
 * A task producing a value whose get may throw any Throwable.
 */
package t3.utils;

@FunctionalInterface
public interface ThrowingSupplier {
    Object get() throws Throwable;
}
