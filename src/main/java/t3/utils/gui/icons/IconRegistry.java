/*
 * Gives the image for an icon by looking up the icon's resource path in ImageRegistry.
 */
package t3.utils.gui.icons;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageRegistry;

/**
 * The images of the program's icons.
 */
public final class IconRegistry {
    private IconRegistry() {
    }

    public static Image getImage(IconType icon) {
        return ImageRegistry.getImage(icon.getPath());
    }
}
