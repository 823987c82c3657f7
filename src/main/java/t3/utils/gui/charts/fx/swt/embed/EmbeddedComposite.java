/*
 * Shows a JavaFX node inside an SWT canvas by rendering it into a snapshot image at the client
 * area's size and drawing that image on each paint. The image is cached and dropped on resize, on
 * dispose and when new content is set, so the next paint wraps the content in a fresh Scene and
 * snapshots it again. A static flag lets only the first instance set up and start the JavaFX
 * platform, handing SWT's event handler over through system properties.
 */
package t3.utils.gui.charts.fx.swt.embed;

import java.lang.reflect.Field;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.PixelFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

/**
 * Shows JavaFX content inside SWT, drawn as an image at the composite's size. The first one
 * starts JavaFX on the SWT thread, which then serves as JavaFX's thread too, as embedded JavaFX
 * hosts do.
 */
public class EmbeddedComposite extends Canvas {
    /**
     * Set before any startup step runs, so later instances skip those steps even if one of them
     * threw.
     */
    private static boolean started;

    /**
     * The node shown; each rebuild makes it the root of a new Scene.
     */
    private Parent content;
    private Scene scene;
    /**
     * The cached snapshot; null means the next paint with a non-empty area builds a new one.
     */
    private Image image;

    public EmbeddedComposite(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        startPlatform(getDisplay());
        addListener(SWT.Paint, event -> paint(event.gc));
        addListener(SWT.Resize, event -> {
            // The cached image was taken at the old size, so it is dropped and the redraw
            // snapshots again at the new size.
            disposeImage();
            redraw();
        });
        // SWT images hold native resources that must be disposed explicitly.
        addListener(SWT.Dispose, event -> disposeImage());
    }

    /**
     * JavaFX runs its events through SWT's event loop, with SWT's event handler passed on.
     */
    private static void startPlatform(Display display) {
        if (started) {
            return;
        }
        started = true;
        try {
            // Reads a private field of SWT's Display by reflection and passes its long value on as
            // a string; any failure is only logged, and startup goes on.
            final Field eventProc = Display.class.getDeclaredField("eventProc");
            eventProc.setAccessible(true);
            System.setProperty("javafx.embed.eventProc", String.valueOf(eventProc.getLong(display)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Logger.warn(e, "SWT's event handler is not known to JavaFX.");
        }
        // These properties are set before Platform.startup so they are in place when JavaFX
        // starts.
        System.setProperty("javafx.embed.isEventThread", "true");
        System.setProperty("com.sun.javafx.application.type", "FXCanvas");
        Platform.startup(() -> Logger.info("JavaFX started on the SWT thread."));
        // Without this, JavaFX would shut down once no JavaFX window is showing, and the canvas
        // opens none.
        Platform.setImplicitExit(false);
    }

    /**
     * The content to show, laid out to fill the composite.
     */
    public void setContent(Parent content) {
        // A JavaFX node can be the root of only one Scene, so the old scene gets an empty Group as
        // its root, which frees the content for the next Scene.
        if (scene != null) {
            scene.setRoot(new Group());
            scene = null;
        }
        this.content = content;
        disposeImage();
        redraw();
    }

    public Parent getContent() {
        return content;
    }

    private void paint(GC gc) {
        final Rectangle area = getClientArea();
        // Nothing is drawn while there is no content or the area is empty; the image stays null
        // until a paint has a real size.
        if (content == null || area.width == 0 || area.height == 0) {
            return;
        }
        if (image == null) {
            if (scene != null) {
                scene.setRoot(new Group());
            }
            // Sizing the Scene to the client area lays the content out at that size before the
            // snapshot is taken.
            scene = new Scene(content, area.width, area.height);
            image = new Image(getDisplay(), toImageData(scene.snapshot(null)));
        }
        gc.drawImage(image, 0, 0);
    }

    private void disposeImage() {
        if (image != null) {
            image.dispose();
            image = null;
        }
    }

    /**
     * A JavaFX image as SWT image data, without its transparency.
     */
    public static ImageData toImageData(javafx.scene.image.Image image) {
        final int width = (int) image.getWidth();
        final int height = (int) image.getHeight();
        final int[] pixels = new int[width * height];
        // Pixels come back as ARGB ints, row after row, with a row stride equal to the width.
        image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
        // The masks take only the red, green and blue bytes, so alpha is dropped: 0x80336699 gives
        // red 0x33, green 0x66 and blue 0x99.
        final ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        for (int y = 0; y < height; y++) {
            // Each row is copied from offset y * width; with a width of 100, row 2 starts at 200.
            data.setPixels(0, y, width, pixels, y * width);
        }
        return data;
    }
}
