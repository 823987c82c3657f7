/*
 * Names the three places a tool executable can come from, each tied to the lowercase key written
 * into stored tool config strings.
 */
package t3.utils.executable;

import com.google.common.base.Strings;

import java.util.Objects;

public enum ToolLocation {
    BUNDLED("bundled"), ON_PATH("on_path"), USER_SPECIFIED("user_specified");
    
    private final String propertiesKey;
    
    ToolLocation(String key) {
        propertiesKey = Objects.requireNonNull(key);
    }
    
    public String getPropertiesKey() {
        return propertiesKey;
    }
    
    /**
     * Exact, case-sensitive match; null, empty or unknown keys return null.
     */
    public static ToolLocation fromPropertiesKey(String key) {
        if (!Strings.isNullOrEmpty(key)) {
            for(ToolLocation tl : values()) {
                if (tl.propertiesKey.equals(key)) {
                    return tl;
                }
            }
        }

        return null;
    }
}
