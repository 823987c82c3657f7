package t3.utils.widgets;

import org.eclipse.swt.layout.GridLayout;

/**
 * Fluent construction of GridLayout.
 */
public final class LayoutBuilder {
    private final GridLayout layout = new GridLayout();

    private LayoutBuilder() {
    }

    /**
     * Starts from SWT's defaults: one column, 5-pixel margins and spacing.
     */
    public static LayoutBuilder create() {
        return new LayoutBuilder();
    }

    public LayoutBuilder numColumns(int columns) {
        // Children fill the grid row by row, starting a new row after this many.
        layout.numColumns = columns;
        return this;
    }

    public LayoutBuilder equalWidth(boolean equal) {
        layout.makeColumnsEqualWidth = equal;
        return this;
    }

    /**
     * Margins in the order left, right, top, bottom; the plain width and height margins are set
     * to 0 so these alone count.
     */
    public LayoutBuilder margins(int left, int right, int top, int bottom) {
        // GridLayout adds marginWidth and marginHeight on top of the side margins. Example:
        // margins(2, 2, 0, 0) would otherwise give 7 pixels on each side, not 2.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginLeft = left;
        layout.marginRight = right;
        layout.marginTop = top;
        layout.marginBottom = bottom;
        return this;
    }

    public LayoutBuilder spacing(int horizontal, int vertical) {
        layout.horizontalSpacing = horizontal;
        layout.verticalSpacing = vertical;
        return this;
    }

    public GridLayout build() {
        // Returns the same layout each time, so reusing the builder changes it.
        return layout;
    }
}
