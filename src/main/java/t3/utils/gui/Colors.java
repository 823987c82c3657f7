package t3.utils.gui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Shared colours, created once per RGB value and kept for the life of the display.
 */
public final class Colors {
    private static final Map<RGB, Color> CACHE = new HashMap<>();

    private Colors() {
    }

    public static Color rgb(int red, int green, int blue) {
        return getColor(new RGB(red, green, blue));
    }

    public static synchronized Color getColor(RGB rgb) {
        // Equal RGB values give the same Color. The colours are never disposed, so the cache grows
        // with each new value.
        return CACHE.computeIfAbsent(rgb, value -> new Color(Display.getDefault(), value));
    }
}
