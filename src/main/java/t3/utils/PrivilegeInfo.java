package t3.utils;

import t3.utils.connman.version.ServerVersion;

/**
 * What the program knows of a privilege action: its description, the server version that
 * introduced it and the one that removed it (null while it exists).
 */
public class PrivilegeInfo {
    public final String description;
    public final ServerVersion requiredType;
    public final ServerVersion excludedType;

    /**
     * All fields are final and set only here, so they never change.
     */
    public PrivilegeInfo(String description, ServerVersion requiredType, ServerVersion excludedType) {
        this.description = description;
        this.requiredType = requiredType;
        this.excludedType = excludedType;
    }
}
