package t3.utils;

import t3.utils.gui.icons.IconType;

/**
 * A resource as listed to the user: its name, a description and an icon.
 */
public abstract class ResourceWrapperBase {
    private final String displayName;
    private final String description;
    private final IconType icon;

    /**
     * The three values are fixed here and have no setters, so a new name needs a new wrapper.
     */
    protected ResourceWrapperBase(String displayName, String description, IconType icon) {
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public IconType getIcon() {
        return icon;
    }
}
