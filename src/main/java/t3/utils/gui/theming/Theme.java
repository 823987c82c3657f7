package t3.utils.gui.theming;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.Colors;

/**
 * Named colours of the current theme, written "red,green,blue" in its properties file.
 */
public final class Theme {
    private Theme() {
    }

    /**
     * @return the theme's colour, or null when the theme has no such key
     */
    public static Color getColor(String key) {
        String value = ThemeManager.INSTANCE.getColors().getProperty(key);
        if (value == null) {
            return null;
        }
        // The value needs three comma-separated integers, e.g. "43, 43, 43"; spaces around each
        // one are trimmed.
        String[] channels = value.split(",");
        return Colors.getColor(new RGB(Integer.parseInt(channels[0].trim()), Integer.parseInt(channels[1].trim()),
                Integer.parseInt(channels[2].trim())));
    }

    /**
     * The fallback is returned only when the key is missing.
     */
    public static Color getColor(String key, Color fallback) {
        Color color = getColor(key);
        return color == null ? fallback : color;
    }

    /**
     * The theme's colour as CSS, e.g. "#2b2b2b", or the fallback when the theme has no such key.
     */
    public static String getColorOr(String key, String fallback) {
        Color color = getColor(key);
        // Each channel is written as two lower-case hex digits: red 43, green 43, blue 43 give
        // #2b2b2b.
        return color == null ? fallback : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * The theme's colour with full alpha, channels from 0 to 255.
     */
    public static java.awt.Color getRgb(String key) {
        Color color = getColor(key);
        return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
    }
}
