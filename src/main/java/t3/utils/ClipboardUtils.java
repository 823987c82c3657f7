package t3.utils;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Puts text on the system clipboard.
 */
public final class ClipboardUtils {
    private ClipboardUtils() {
    }

    /**
     * Must be called on the UI thread. Empty or null text leaves the clipboard unchanged, as SWT
     * refuses empty transfers.
     */
    public static void copy(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Display.getCurrent() returns null off the UI thread, hence the rule above.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            // The clipboard is disposed in finally because it holds native resources, even when
            // setContents throws.
            clipboard.dispose();
        }
    }
}
