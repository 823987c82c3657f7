/*
 * Lays out three rows in this composite: a banner-font title, a wrapping details label, and a
 * read-only syntax-coloured text editor that takes the remaining space. show fills the rows from a
 * BookmarkEntry and remembers it. A mouse listener on the editor's text widget is given the panel,
 * and handleDoubleClick acts on that same remembered entry.
 */
package t3.utils.saved.queries.bookmarks;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.utils.saved.queries.bookmarks.edit.EditQueryDialog;
import t3.utils.syntax.SyntaxLanguage;
import t3.utils.syntax.editor.TextEditor;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Shows a saved query: its name, kind, target and text. A double click on the text edits the
 * query.
 */
public class BookmarkPanel extends Composite {
    /**
     * Uses the locale's medium date-time style in the machine's time zone, so the saved time shows
     * in local time.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault());

    private final Label title;
    private final Label details;
    private final TextEditor content;
    private BookmarkEntry entry;

    public BookmarkPanel(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().build());
        title = new Label(this, SWT.NONE);
        title.setFont(JFaceResources.getBannerFont());
        title.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        details = new Label(this, SWT.WRAP);
        details.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Read-only, so the query text can be selected but not changed here; changes go through
        // the edit dialog.
        content = new TextEditor(this, SWT.BORDER | SWT.READ_ONLY, SyntaxLanguage.JAVA_JSON, 4);
        content.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        content.getTextWidget().addMouseListener(new DoubleClickListener(this));
    }

    /**
     * Shows the entry; null, or a folder, shows no text.
     */
    public void show(BookmarkEntry entry) {
        this.entry = entry;
        title.setText(entry == null ? "" : entry.getName());
        if (entry == null || entry.isFolder()) {
            details.setText(entry == null ? "" : "Folder");
            content.setText("");
        } else {
            // For a connection named Local and collection orders, the details read "<kind> on
            // Local, orders", with "Saved" and the date on a second line; with no connection, "no
            // connection" takes the name's place.
            String target = entry.getConnectionTarget() == null ? "no connection" : entry.getConnectionTarget().getName();
            if (entry.getCollectionTarget() != null) {
                target += ", " + entry.getCollectionTarget();
            }
            details.setText(entry.getItemType().getDisplayName() + " on " + target + "\nSaved " + DATE_FORMAT.format(entry.getDate()));
            content.setText(entry.toString());
        }
        // Lays the panel out again because the labels' text lengths changed and the wrapping
        // details may need more rows.
        layout();
    }

    public BookmarkEntry getEntry() {
        return entry;
    }

    /**
     * Edits the saved query shown.
     */
    void handleDoubleClick() {
        if (entry != null && !entry.isFolder()) {
            new EditQueryDialog(getShell(), entry).showAndGetResult();
        }
    }
}
