package t3.utils.gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Images loaded from the class path, once per path, and kept for the life of the display.
 */
public final class ImageRegistry {
    private static final Map<String, Image> CACHE = new HashMap<>();

    private ImageRegistry() {
    }

    /**
     * @param path class path of the image, without a leading slash
     * @return the image, or null when the resource is missing or unreadable
     */
    public static synchronized Image getImage(String path) {
        Image image = CACHE.get(path);
        // A missing image is not cached, so each later request looks it up and warns again.
        if (image == null) {
            try (InputStream in = ImageRegistry.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    Logger.warn("Image not found: {0}", path);
                    return null;
                }
                // The stream is closed by the try once the image is made.
                image = new Image(Display.getDefault(), in);
                CACHE.put(path, image);
            } catch (IOException e) {
                // A read failure returns null and is tried again on the next call.
                Logger.error(e, "Could not load image {0}", path);
            }
        }
        return image;
    }
}
