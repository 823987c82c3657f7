package t3.resources;

import t3.utils.gui.icons.IconType;

/**
 * The kinds of saved resources.
 */
public enum TreeItem {
    MONGODB_CONNECTION("MongoDB connection", IconType.Connection),
    SQL_CONNECTION("SQL connection", IconType.Connection),
    BOOKMARK("Saved query", IconType.Bookmark),
    TASK("Task", IconType.Bookmark),
    UNKNOWN("Resource", IconType.Bookmark);

    private final String description;
    private final IconType icon;

    TreeItem(String description, IconType icon) {
        this.description = description;
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public IconType getIcon() {
        return icon;
    }

    /**
     * The name under which the sharing service keeps the kind.
     */
    public String getJsonType() {
        // The constant's name is what the service stores, so a rename breaks reading existing
        // entries.
        return name();
    }

    /**
     * @return the kind the sharing service names; UNKNOWN for a name it does not know
     */
    public static TreeItem fromJsonString(String type) {
        // Exact, case-sensitive match; null or an unknown name falls through to UNKNOWN.
        for (TreeItem item : values()) {
            if (item.getJsonType().equals(type)) {
                return item;
            }
        }
        return UNKNOWN;
    }
}
