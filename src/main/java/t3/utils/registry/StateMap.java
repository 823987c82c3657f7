package t3.utils.registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Saved state of a component, from which the component can be rebuilt at the next start.
 */
public class StateMap {
    private final Map<String, Object> values = new HashMap<>();

    public Object getValue(String key) {
        // Null both when the key is absent and when null was stored under it.
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
