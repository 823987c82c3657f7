package t3.utils.gui;

import t3.utils.widgets.FutureUtils;

/**
 * Tells whether the screen is dense enough to need the double-size images.
 */
public final class DisplayScale {
    private DisplayScale() {
    }

    public static boolean isHighDpi() {
        // Only a factor of at least 2 counts; any lower factor uses the normal images.
        return FutureUtils.getScaleFactor() >= 2;
    }
}
