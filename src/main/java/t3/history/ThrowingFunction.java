package t3.history;

import java.util.function.Function;

/**
 * A function that may throw a checked exception, such as a decryption failure.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R> {
    R apply(T value) throws Exception;

    /**
     * A plain function that rethrows checked failures unchecked, for use in streams and optionals.
     */
    static <T, R> Function<T, R> asFunction(ThrowingFunction<T, R> function) {
        return value -> {
            try {
                return function.apply(value);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
