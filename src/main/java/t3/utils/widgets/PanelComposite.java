package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;

/**
 * A section of a {@link Panel}, optionally with buttons.
 */
class PanelComposite extends Panel {
    final boolean enableButtons;

    PanelComposite(Panel parent, boolean enableButtons) {
        super(parent, SWT.NONE);
        this.enableButtons = enableButtons;
    }

    /**
     * The trim of the client area for the style bits in mask.
     */
    protected Rectangle computeTrim(int x, int y, int width, int height, int style, int mask) {
        // The style and mask arguments are not used; this returns the ordinary trim for the given
        // area.
        return computeTrim(x, y, width, height);
    }
}
