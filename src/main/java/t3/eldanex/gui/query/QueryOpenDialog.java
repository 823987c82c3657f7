/*
 * Previews one saved query: the dialog area shows it in a BookmarkPanel, and the button bar offers
 * an open button, which is the default, and Cancel. okPressed opens the entry in a new editor tab
 * before the dialog closes.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.utils.saved.queries.bookmarks.BookmarkPanel;
import t3.utils.usage.bookmark.model.OpenMode;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;

/**
 * Shows a saved query and opens it in an editor tab of its own. The return code is the ordinal of
 * the {@link OpenMode} taken.
 */
class QueryOpenDialog extends Dialog {
    private final BookmarkEntry entry;

    QueryOpenDialog(Shell parentShell, BookmarkEntry entry) {
        super(parentShell);
        this.entry = entry;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // The title names the kind of query, as "Open " followed by the display name of the
        // entry's item type.
        shell.setText("Open " + entry.getItemType().getDisplayName());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        BookmarkPanel panel = new BookmarkPanel(area);
        panel.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        panel.show(entry);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The id is the ordinal of OpenMode.NEW_TAB rather than a dialog constant; true makes it
        // the default button, pressed by Enter.
        createButton(parent, OpenMode.NEW_TAB.ordinal(), "&Open in New Tab", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // The tab is opened first; super.okPressed then sets the return code and closes the
        // dialog.
        QueryEditorTab.open(entry);
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        // A starting size of 520 by 380, each passed through FutureUtils.scale; isResizable lets
        // the user change it.
        return new Point(FutureUtils.scale(520), FutureUtils.scale(380));
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
