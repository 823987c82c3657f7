/*
 * Lets a lambda throw checked exceptions; runUnchecked calls it and rethrows any Exception wrapped
 * in a RuntimeException, keeping the original as the cause.
 */
package t3.common.oidc;

@FunctionalInterface
public interface ThrowingSupplier {
    Object runUnsafe() throws Exception;

    static Object runUnchecked(ThrowingSupplier test) {
        try {
            return test.runUnsafe();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
