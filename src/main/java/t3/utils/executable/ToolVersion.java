/*
 * Lists the selectable tool versions, each with three strings. userString names the resource and
 * unpack folder, e.g. "100.9.x"; versionString is for display; propertyString goes into stored
 * config strings. Two-argument constants reuse versionString as propertyString, so V42 stores
 * "version 4.2"; only AUTO differs, storing "AUTO".
 */
package t3.utils.executable;

import com.google.common.base.Strings;

import org.pmw.tinylog.Logger;

public enum ToolVersion {
    AUTO("Autodetect version", "Auto-detect", "AUTO"),
    V1009("100.9.x", "version 100.9"),
    V1005("100.5.x", "version 100.5"),
    V1003("100.3.x", "version 100.3"),
    V42("4.2.x", "version 4.2"),
    V40("4.0.x", "version 4.0"),
    V36("3.6.x", "version 3.6")

    ;

    /**
     * The version ToolFactory.parseKey pins every bundled tool to.
     */
    public static final ToolVersion DEFAULT = V1009;

    private final String userString;
    private final String versionString;
    private final String propertyString;

    ToolVersion(String userString, String versionString) {
        this(userString, versionString, versionString);
    }

    ToolVersion(String userString, String versionString, String propertyString) {
        this.userString = userString;
        this.versionString = versionString;
        this.propertyString = propertyString;
    }

    public String getUserString() { return userString; }

    public String getVersionString() { return versionString; }

    public String getPropertyString() { return propertyString; }

    public static ToolVersion getFromValueOrDefault(String value) {
        try {
            // valueOf matches constant names such as "V42", not any of the three strings; unknown
            // names fall back to DEFAULT.
            return ToolVersion.valueOf(value);
        } catch (java.lang.IllegalArgumentException ae) {
            Logger.info("Unknown tool version '" + value + "'. Using default bundled shell version");
            return DEFAULT;
        }
    }

    public static ToolVersion fromPropertyString(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return AUTO;
        }

        // Matches by prefix in declaration order and skips AUTO, so the value "AUTO" and any
        // unmatched value both reach the AUTO fallback.
        for(ToolVersion tv : values()) {
            if (tv != AUTO && value.startsWith(tv.getPropertyString())) {
                return tv;
            }
        }

        return AUTO;
    }

    public static ToolVersion fromUserString(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return AUTO;
        }

        for (ToolVersion tv : values()) {
            // Exact match on userString, e.g. "4.2.x" gives V42; AUTO is matched here too, by
            // "Autodetect version".
            if (tv.getUserString().equals(value)) {
                return tv;
            }
        }

        return AUTO;
    }
}
