package t3.utils;

import java.util.List;
import java.util.function.Consumer;

/**
 * Helpers for lists of names.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * The wanted name, or the first of "name (1)", "name (2)"... that is not taken.
     */
    public static String uniqueName(String wanted, List<String> taken) {
        String name = wanted;
        int suffix = 1;
        while (taken.contains(name)) {
            // The name is always built from the wanted name. With "a" and "a (1)" taken, the
            // result is "a (2)", never "a (1) (1)".
            name = String.format("%s (%d)", wanted, suffix);
            suffix += 1;
        }
        return name;
    }

    /**
     * Runs the action on each element, in order.
     */
    public static <T> void apply(List<T> list, Consumer<? super T> action) {
        list.forEach(action);
    }
}
