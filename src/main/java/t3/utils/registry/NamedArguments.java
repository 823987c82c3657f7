package t3.utils.registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Constructor arguments by name, for components rebuilt from saved state.
 */
public final class NamedArguments {
    private final Map<String, Object> values = new HashMap<>();

    /**
     * @param namesAndValues name, value, name, value, ...
     */
    public NamedArguments(Object... namesAndValues) {
        // Reads name, value pairs. A trailing name without a value is ignored, and a repeated name
        // keeps its last value.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            // A name that is not a String throws ClassCastException.
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }

    public Object getValue(String name) {
        return values.get(name);
    }
}
