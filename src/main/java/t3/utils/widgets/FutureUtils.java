package t3.utils.widgets;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Runs work on the UI thread and scales pixel sizes to the screen.
 */
public final class FutureUtils {
    /**
     * The resolution at which sizes in the code are given.
     */
    private static final int BASE_DPI = 96;

    /**
     * The thread of the display last seen.
     */
    private static Thread uiThread;

    private FutureUtils() {
    }

    /**
     * The UI thread's display. Off the UI thread this is the display that the UI thread has now,
     * or null once it has none, so that background work never creates a display of its own.
     */
    public static synchronized Display getDisplay() {
        Display current = Display.getCurrent();
        if (current != null) {
            uiThread = current.getThread();
            return current;
        }
        if (uiThread == null) {
            Display display = Display.getDefault();
            uiThread = display.getThread();
            return display;
        }
        return Display.findDisplay(uiThread);
    }

    /**
     * Queues the runnable on the UI thread and returns at once. Nothing runs once the display is
     * disposed.
     */
    public static void runAsync(Runnable runnable) {
        runOnDisplay(getDisplay(), runnable);
    }

    public static void runOnDisplay(Display display, Runnable runnable) {
        if (display != null && !display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    /**
     * Like runAsync, but the runnable is skipped when the widget is disposed by the time it would
     * run.
     */
    public static void runAsyncIfNotDisposed(Widget widget, Runnable runnable) {
        runAsync(() -> {
            if (!isDisposed(widget)) {
                runnable.run();
            }
        });
    }

    /**
     * Null-safe: a missing widget counts as disposed.
     */
    public static boolean isDisposed(Widget widget) {
        return widget == null || widget.isDisposed();
    }

    public static boolean hasSelection(StyledText text) {
        Point selection = text.getSelection();
        return selection.x != selection.y;
    }

    public static int getDpi() {
        return getDisplay().getDPI().x;
    }

    public static double getScaleFactor() {
        return getDpi() / (double) BASE_DPI;
    }

    public static int scale(int pixels) {
        return (int) Math.round(pixels * getScaleFactor());
    }

    public static int scaleX(int pixels) {
        return (int) Math.round(pixels * getDisplay().getDPI().x / (double) BASE_DPI);
    }

    public static int scaleY(int pixels) {
        return (int) Math.round(pixels * getDisplay().getDPI().y / (double) BASE_DPI);
    }
}
