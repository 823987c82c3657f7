/*
 * Lays out a query's name in the banner font with a "Modified" marker beside it and a line of its
 * kind and target below. showQuery and setModified update the labels independently.
 */
package t3.eldanex.gui;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The head of a query editor: the name of the query, its kind and target, and whether it has
 * unsaved changes.
 */
public class QueryInfoPanel extends Composite {
    private final Label title;
    private final Label modified;
    private final Label details;

    public QueryInfoPanel(Composite parent) {
        super(parent, SWT.NONE);
        // Two columns: title and marker share the first row, and details spans both on the second.
        setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        title = new Label(this, SWT.NONE);
        title.setFont(JFaceResources.getBannerFont());
        title.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        modified = new Label(this, SWT.NONE);
        // A fixed width of eight times the dialog font's height, for example 72 for 9, keeps the
        // title's width steady whether the marker text is shown or empty.
        modified.setLayoutData(GridDataBuilder.create().hint(JFaceResources.getDialogFont().getFontData()[0].getHeight() * 8, SWT.DEFAULT).build());
        details = new Label(this, SWT.NONE);
        details.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
    }

    public void setTitle(String text) {
        title.setText(StringUtils.defaultString(text));
        layout();
    }

    /**
     * Shows the query's name, kind and target; null clears them.
     */
    public void showQuery(BookmarkEntry entry) {
        // A null name becomes an empty title through defaultString.
        setTitle(entry == null ? null : entry.getName());
        if (entry == null) {
            details.setText("");
            return;
        }
        // Gives "no connection", or the connection name followed by the collection, such as
        // "local, orders".
        String target = entry.getConnectionTarget() == null ? "no connection" : entry.getConnectionTarget().getName();
        if (entry.getCollectionTarget() != null) {
            target += ", " + entry.getCollectionTarget();
        }
        details.setText(entry.getItemType().getDisplayName() + " on " + target);
    }

    public void setModified(boolean flag) {
        modified.setText(flag ? "Modified" : "");
    }
}
