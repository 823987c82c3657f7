/*
 * Fills each viewer cell with the subclass's styled text and greys the text of elements the
 * subclass reports as disabled.
 */
package t3.utils.widgets;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;

/**
 * A cell label of styled text, greyed for elements that are not enabled.
 */
public abstract class BaseStyledLabelProvider extends StyledCellLabelProvider {

    protected abstract boolean isElementEnabled(Object element);

    protected abstract StyledString getStyledText(Object element);

    /**
     * getStyledText is called once per update, and its string and ranges are set together so that
     * they stay consistent.
     */
    @Override
    public void update(ViewerCell cell) {
        StyledString text = getStyledText(cell.getElement());
        cell.setText(text.getString());
        cell.setStyleRanges(text.getStyleRanges());
        // Sets null for enabled elements rather than skipping them, so a grey left by an earlier
        // update of the cell is cleared.
        cell.setForeground(isElementEnabled(cell.getElement()) ? null : cell.getControl().getDisplay().getSystemColor(SWT.COLOR_GRAY));
        super.update(cell);
    }
}
