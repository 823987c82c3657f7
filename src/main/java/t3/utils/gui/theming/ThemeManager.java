package t3.utils.gui.theming;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * The current theme: dark when the system's widget background is dark, light otherwise. Each
 * theme's colours are in the properties file of its name beside this class.
 */
public enum ThemeManager {
    INSTANCE;

    /**
     * How much darker than the light colours the dark theme paints notices.
     */
    private static final int DARK_COLOR_SHIFT = 60;

    private Boolean dark;
    private Properties colors;

    public synchronized boolean currentThemeIsDark() {
        // Read once and cached, so a later change of the system colours does not switch the theme.
        if (dark == null) {
            RGB background = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB();
            // Brightness from 0 to 255, weighting the channels 299, 587 and 114 per thousand;
            // below 128 is dark. E.g. 60,63,65 gives (17940+36981+7410)/1000 = 62, which is dark.
            dark = (background.red * 299 + background.green * 587 + background.blue * 114) / 1000 < 128;
        }
        return dark;
    }

    public boolean useDarkIcons() {
        return currentThemeIsDark();
    }

    /**
     * @return the amount subtracted from each channel of the notice colours, between 0 and 180
     */
    public int getColorShift() {
        return currentThemeIsDark() ? DARK_COLOR_SHIFT : 0;
    }

    /**
     * CSS that gives a page the theme's background, text and link colours.
     */
    public String getStyleSheet() {
        return "body { background-color: " + cssColor("quickstart-background") + "; color: " + cssColor("text")
                + "; } a { color: " + cssColor("links") + "; }";
    }

    private String cssColor(String key) {
        // The property holds "r,g,b", which is the form of the arguments to CSS rgb().
        return "rgb(" + getColors().getProperty(key) + ")";
    }

    synchronized Properties getColors() {
        if (colors == null) {
            colors = new Properties();
            String file = currentThemeIsDark() ? "dark.properties" : "light.properties";
            // A missing file gives a null stream, and loading it throws the NullPointerException
            // caught here; the colours then stay empty and every key reads as missing.
            try (InputStream in = ThemeManager.class.getResourceAsStream(file)) {
                colors.load(in);
            } catch (IOException | NullPointerException e) {
                Logger.error(e, "Could not read theme colours {0}", file);
            }
        }
        return colors;
    }
}
