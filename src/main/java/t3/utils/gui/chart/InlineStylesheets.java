package t3.utils.gui.chart;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.scene.Parent;

/**
 * Gives a JavaFX node a style sheet written in code, as a data URL.
 */
final class InlineStylesheets {
    private InlineStylesheets() {
    }

    static void add(Parent parent, String css) {
        // Base64 keeps quotes, spaces and other characters of the CSS out of the URL; the text is
        // encoded as UTF-8.
        parent.getStylesheets().add("data:text/css;base64," + Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8)));
    }
}
