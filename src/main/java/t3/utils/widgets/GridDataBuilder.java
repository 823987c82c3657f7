package t3.utils.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Fluent construction of GridData.
 */
public final class GridDataBuilder {
    private final GridData data = new GridData();

    private GridDataBuilder() {
        // FILL both ways replaces GridData's own defaults of BEGINNING and CENTER, so controls
        // stretch across their cell.
        data.horizontalAlignment = SWT.FILL;
        data.verticalAlignment = SWT.FILL;
    }

    /**
     * Starts filling its cell both ways, with no grabbing, in one cell.
     */
    public static GridDataBuilder create() {
        return new GridDataBuilder();
    }

    public GridDataBuilder hint(int width, int height) {
        // SWT.DEFAULT for either side leaves that size to the control.
        data.widthHint = width;
        data.heightHint = height;
        return this;
    }

    public GridDataBuilder span(int columns, int rows) {
        data.horizontalSpan = columns;
        data.verticalSpan = rows;
        return this;
    }

    public GridDataBuilder grab(boolean horizontal, boolean vertical) {
        data.grabExcessHorizontalSpace = horizontal;
        data.grabExcessVerticalSpace = vertical;
        return this;
    }

    /**
     * Takes SWT.BEGINNING, CENTER, END or FILL, or the GridData constants of the same values.
     */
    public GridDataBuilder align(int horizontal, int vertical) {
        data.horizontalAlignment = horizontal;
        data.verticalAlignment = vertical;
        return this;
    }

    public GridDataBuilder indent(int horizontal, int vertical) {
        data.horizontalIndent = horizontal;
        data.verticalIndent = vertical;
        return this;
    }

    public GridData build() {
        // Returns the same instance each time, so later builder calls change data already handed
        // out.
        return data;
    }
}
