package t3.utils.widgets;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;
import t3.utils.widgets.editor.TextEditorHandle;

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
        // On the UI thread getCurrent is set. Recording its thread lets later background calls
        // find this display.
        Display current = Display.getCurrent();
        if (current != null) {
            uiThread = current.getThread();
            return current;
        }
        // On a first call off the UI thread, getDefault may create a display, and the calling
        // thread is then recorded as the UI thread.
        if (uiThread == null) {
            Display display = Display.getDefault();
            uiThread = display.getThread();
            return display;
        }
        // findDisplay gives null once that thread's display is gone, so callers must allow for
        // null.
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
        // A null or disposed display drops the runnable without an error.
        if (display != null && !display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    /**
     * Runs the runnable on the UI thread and returns once it has run: at once on the UI thread,
     * otherwise through syncExec. Nothing runs once the display is gone.
     */
    public static void runAndWait(Runnable runnable) {
        Display display = getDisplay();
        if (display == null || display.isDisposed()) {
            return;
        }
        // On the UI thread the runnable runs inline and has finished before this returns.
        if (display.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            display.syncExec(runnable);
        }
    }

    /**
     * Like runAsync, but the runnable is skipped when the widget is disposed by the time it would
     * run.
     */
    public static void runAsyncIfNotDisposed(Widget widget, Runnable runnable) {
        // Disposal is checked on the UI thread when the runnable runs, not when it is queued.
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

    /**
     * Null-safe: a missing handle, or one whose control is gone, counts as disposed.
     */
    public static boolean isDisposed(TextEditorHandle handle) {
        return handle == null || isDisposed(handle.getControl());
    }

    /**
     * Whether the handle's control can still be read and changed.
     */
    public static boolean isUsable(TextEditorHandle handle) {
        return !isDisposed(handle);
    }

    /**
     * Adds an empty row to the composite's grid.
     */
    public static void addSpacer(Composite composite) {
        new Label(composite, SWT.NONE);
    }

    /**
     * Whether any of the widgets is missing or disposed.
     */
    public static boolean anyDisposed(Widget... widgets) {
        for (Widget widget : widgets) {
            if (isDisposed(widget)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the composite's children show its background, as the panels of a tab do.
     */
    public static void adapt(Composite composite) {
        composite.setBackgroundMode(SWT.INHERIT_DEFAULT);
    }

    /**
     * Turns the scroll bars of the scrolled composite on or off.
     */
    public static void setScrollEnabled(ScrolledComposite composite, boolean enabled) {
        // A composite without V_SCROLL or H_SCROLL has no such bar, so each bar is checked for
        // null.
        if (composite.getVerticalBar() != null) {
            composite.getVerticalBar().setEnabled(enabled);
        }
        if (composite.getHorizontalBar() != null) {
            composite.getHorizontalBar().setEnabled(enabled);
        }
    }

    public static boolean hasSelection(StyledText text) {
        Point selection = text.getSelection();
        // With no selection the caret gives x equal to y.
        return selection.x != selection.y;
    }

    public static int getDpi() {
        return getDisplay().getDPI().x;
    }

    public static double getScaleFactor() {
        // Example: 144 DPI gives a factor of 1.5, so scale(10) is 15.
        return getDpi() / (double) BASE_DPI;
    }

    public static int scale(int pixels) {
        // Rounds to the nearest pixel. At 120 DPI the factor is 1.25, so scale(10) gives 13.
        return (int) Math.round(pixels * getScaleFactor());
    }

    public static int scaleX(int pixels) {
        return (int) Math.round(pixels * getDisplay().getDPI().x / (double) BASE_DPI);
    }

    public static int scaleY(int pixels) {
        // Uses the vertical DPI, which may differ from the horizontal one used by scale and
        // scaleX.
        return (int) Math.round(pixels * getDisplay().getDPI().y / (double) BASE_DPI);
    }

    /**
     * Shows the document as indented JSON in a window of its own.
     */
    public static void showJsonDialog(Shell parent, Document document) {
        Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("JSON");
        shell.setLayout(LayoutBuilder.create().build());
        Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        text.setText(document.toJson(JsonWriterSettings.builder().indent(true).outputMode(JsonMode.RELAXED).build()));
        // A hint of 560 by 420 base pixels is scaled. Grab lets the text grow as the shell is
        // resized.
        text.setLayoutData(GridDataBuilder.create().grab(true, true).hint(scale(560), scale(420)).build());
        // Packing before open sizes the shell to the hinted text.
        shell.pack();
        shell.open();
    }

    /**
     * Adds a help button to the tool bar; it shows the text, wrapped to the width, in a pop-up
     * that closes when it loses the focus.
     */
    public static void addHelpItem(ToolBar toolBar, String text, int width) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setImage(IconRegistry.getImage(IconType.Help));
        item.setText("?");
        item.setToolTipText("Help");
        item.addListener(SWT.Selection, event -> {
            // A new pop-up is built on every click.
            Shell popup = new Shell(toolBar.getShell(), SWT.ON_TOP | SWT.TOOL);
            popup.setLayout(LayoutBuilder.create().build());
            Label label = new Label(popup, SWT.WRAP);
            label.setText(text);
            // Only the width is fixed; the height follows the wrapped text.
            label.setLayoutData(GridDataBuilder.create().hint(scale(width), SWT.DEFAULT).build());
            popup.pack();
            Rectangle bounds = item.getBounds();
            // Places the pop-up just below the item, converted from tool bar to screen
            // coordinates.
            popup.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
            // Disposing on Deactivate closes the pop-up as soon as another window takes the focus.
            popup.addListener(SWT.Deactivate, deactivated -> popup.dispose());
            popup.open();
        });
    }
}
