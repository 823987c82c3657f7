/*
 * Holds one saved query in a tab of the main window's tab folder: open() builds the tab, assigns
 * its tab item and then shows the entry, whose text goes into a syntax-highlighting editor. A
 * LoadedQueryTracker holds the loaded entry and whether it is dirty, and is given TitleHandle to
 * read and set the tab title. Save calls applyQuery, which overwrites the entry or adds a renamed
 * copy and loads whichever was saved; Edit opens EditQueryDialog and reloads or unloads according
 * to its result. A listener on the folder asks confirmClose before this tab's item closes.
 */
package t3.eldanex.gui.query;

import java.util.Map;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.common.account.AccountManager;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.QueryInfoPanel;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.resources.QueryKind;
import t3.utils.CollectionUtils;
import t3.utils.query.EditableHost;
import t3.utils.saved.queries.bookmarks.QueryPermissions;
import t3.utils.saved.queries.bookmarks.SaveResult;
import t3.utils.saved.queries.bookmarks.edit.EditQueryDialog;
import t3.utils.syntax.SyntaxLanguage;
import t3.utils.syntax.editor.TextEditor;
import t3.utils.usage.bookmark.model.ButtonId;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.editor.TextEditorHandle;

/**
 * An editor tab with a saved query loaded: its text, saved back with Save. Changes mark the tab's
 * title with a '*', and closing the tab with unsaved changes asks whether to save them.
 */
public class QueryEditorTab extends Composite implements QueryEditorHost, EditableHost {
    private static final String UNTITLED = "Query";

    private final QueryInfoPanel infoPanel;
    final TextEditor editor;
    final Button saveButton;
    /**
     * Keeps the loaded entry and its dirty state; it gets a TitleHandle so it can change the tab's
     * title.
     */
    private final LoadedQueryTracker tracker;
    private final CTabFolder2Adapter closeListener;
    private CTabItem tabItem;
    /**
     * True only while show writes the entry's text, so that loading the text is not taken for an
     * edit.
     */
    private boolean showing;

    private QueryEditorTab(CTabFolder folder, QueryKind kind) {
        super(folder, SWT.NONE);
        setLayout(LayoutBuilder.create().build());
        infoPanel = new QueryInfoPanel(this);
        infoPanel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        saveButton = new Button(buttons, SWT.PUSH);
        saveButton.setText("&Save");
        // Saves the loaded query, overwriting it only when canSave allows; otherwise applyQuery
        // adds a copy.
        saveButton.addListener(SWT.Selection, event -> applyQuery(getQuery(), canSave(getQuery())));
        Button editButton = new Button(buttons, SWT.PUSH);
        editButton.setText("&Edit...");
        editButton.addListener(SWT.Selection, event -> handleAction(ButtonId.QUERIES_QUICK_EDIT_BUTTON));
        // SQL queries get SQL highlighting; every other kind uses JAVA_JSON.
        editor = new TextEditor(this, SWT.BORDER, kind == QueryKind.SQL_QUERY ? SyntaxLanguage.SQL : SyntaxLanguage.JAVA_JSON, 4);
        editor.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        tracker = new LoadedQueryTracker(this, new TitleHandle());
        // Each text change marks the query dirty, unless show is writing the text.
        editor.getTextWidget().addListener(SWT.Modify, event -> {
            if (!showing) {
                tracker.markDirty();
            }
        });
        closeListener = new CTabFolder2Adapter() {
            @Override
            public void close(CTabFolderEvent event) {
                // The listener sits on the whole folder, so it reacts only to this tab's item;
                // when confirmClose returns false, setting doit to false stops the close.
                if (event.item == tabItem && !confirmClose()) {
                    event.doit = false;
                }
            }
        };
        folder.addCTabFolder2Listener(closeListener);
        // Removed on dispose, or the folder would keep calling a listener of a disposed tab.
        addDisposeListener(event -> folder.removeCTabFolder2Listener(closeListener));
    }

    /**
     * Opens the saved query in a new tab of the main window.
     */
    public static QueryEditorTab open(BookmarkEntry entry) {
        CTabFolder folder = GuiController.getInstance().getTabFolder();
        QueryEditorTab tab = new QueryEditorTab(folder, entry.getItemType());
        // tabItem must be set before show, since refreshComponents and TitleHandle read it to set
        // the title.
        tab.tabItem = GuiController.getInstance().openTab(tab, entry.getName());
        tab.show(entry);
        return tab;
    }

    private void show(BookmarkEntry entry) {
        showing = true;
        editor.setText(entry.toString());
        showing = false;
        // Loaded after the text is in place; editing and the Save button are then enabled to match
        // the loaded entry.
        loadQuery(entry, true);
        editor.getTextWidget().setEditable(canEdit());
        saveButton.setEnabled(hasQuery());
    }

    @Override
    public LoadedQueryTracker getQueryState() {
        return tracker;
    }

    @Override
    public QueryInfoPanel getQueryPanel() {
        return infoPanel;
    }

    @Override
    public void refreshComponents() {
        if (tabItem != null && !tabItem.isDisposed()) {
            // Shows the loaded query's name, or UNTITLED when none is loaded; a null or disposed
            // item is left alone.
            tabItem.setText(hasQuery() ? getQuery().getName() : UNTITLED);
        }
        setModified(hasUnsavedChanges());
    }

    /**
     * Saves the editor's text: in place of the entry when it may be overwritten, otherwise as a new
     * entry beside it, which is then the one loaded.
     */
    @Override
    public void applyQuery(BookmarkEntry input, boolean saveAllowed) {
        // Builds the entry to save from the input's map with only the text replaced by the
        // editor's text.
        Map content = input.toMap();
        content.put("text", editor.getText());
        BookmarkEntry saved = BookmarkEntry.fromMap(content);
        saved.markChanged();
        if (saveAllowed) {
            // A failed overwrite returns early, leaving the previous entry loaded.
            if (!input.getRegistry().updateEntry(input, saved).isSaved()) {
                return;
            }
        } else {
            // A copy of the changed entry is renamed so that no sibling in the input's parent
            // folder has its name, then added through moveItem.
            saved = (BookmarkEntry) saved.copy();
            saved.setName(CollectionUtils.uniqueName(input.getName(),
                    input.getRegistry().childItems(input.getParentId()).stream().map(BookmarkEntry::getName).toList()));
            if (!ResourceRegistry.moveItem(saved, false)) {
                return;
            }
        }
        // Only reached after a successful save; the saved entry, overwritten or copied, becomes
        // the loaded one.
        loadQuery(saved, true);
    }

    @Override
    public boolean canEdit() {
        // With no query loaded the editor stays editable; otherwise permissions are checked
        // against the signed-in account's details.
        return !hasQuery() || QueryPermissions.canEdit(getQuery().getQueryMetadata(), null, AccountManager.INSTANCE.getAccountDetails());
    }

    /**
     * The quick edit button edits the loaded query's name, folder, target and text.
     */
    @Override
    public boolean handleAction(ButtonId buttonId) {
        // Any other button, or no loaded query, is left unhandled by returning false.
        if (buttonId != ButtonId.QUERIES_QUICK_EDIT_BUTTON || !hasQuery()) {
            return false;
        }
        SaveResult result = new EditQueryDialog(getShell(), getQuery()).showAndGetResult();
        // After a delete the tab unloads the query and its Save button turns off; after a save the
        // whole entry is shown again.
        if (result == SaveResult.BOOKMARK_DELETED) {
            loadQuery(null, false);
            saveButton.setEnabled(hasQuery());
        } else if (result.isSaved()) {
            show(result.getEntry());
        }
        return true;
    }

    @Override
    public boolean hasQuery() {
        return tracker.isLoaded();
    }

    /**
     * A saved entry may be overwritten unless it is shared read-only.
     */
    @Override
    public boolean canSave(BookmarkEntry input) {
        // Entries not yet persisted are never overwritten, so Save adds them as a copy.
        return input.isPersisted() && QueryPermissions.isOverwritable(input.getQueryMetadata());
    }

    /**
     * The tab's title, which shows a '*' while there are unsaved changes.
     */
    private class TitleHandle implements TextEditorHandle {
        @Override
        public StyledString getStyledText() {
            return new StyledString(getText());
        }

        @Override
        public void setStyledText(StyledString text) {
            setText(text.getString());
        }

        @Override
        public String getText() {
            // Until open assigns tabItem, the title reads as empty and setText does nothing.
            return tabItem == null ? "" : tabItem.getText();
        }

        @Override
        public void setText(String text) {
            if (tabItem != null) {
                tabItem.setText(text);
            }
        }

        @Override
        public Control getControl() {
            return QueryEditorTab.this;
        }
    }
}
