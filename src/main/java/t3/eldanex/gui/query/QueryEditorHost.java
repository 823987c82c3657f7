/*
 * A contract for editors that can hold a saved query, with defaults built on a LoadedQueryTracker
 * and a QueryInfoPanel. The tracker calls setModified, showQuery and setTitle on the host, and
 * these defaults forward them to the panel. The defaults also cover loading a query, asking to
 * save before closing, and saving and restoring the loaded query through a StateMap.
 */
package t3.eldanex.gui.query;

import java.util.UUID;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.QueryInfoPanel;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.eldanex.gui.collection.CollectionQueryType;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.utils.gui.dialogs.QueryDialogs;
import t3.utils.gui.dialogs.SaveChoice;
import t3.utils.registry.StateMap;
import t3.utils.sql.SqlQueryType;
import t3.utils.usage.bookmark.model.ButtonId;

public interface QueryEditorHost extends QueryHostBase {
    LoadedQueryTracker getQueryState();

    QueryInfoPanel getQueryPanel();

    default void refreshTitle() {
        this.refreshComponents();
    }

    default void setModified(boolean flag) {
        this.getQueryPanel().setModified(flag);
    }

    default void showQuery(BookmarkEntry entry) {
        this.getQueryPanel().showQuery(entry);
    }

    default void setTitle(String title) {
        this.getQueryPanel().setTitle(title);
    }

    void applyQuery(BookmarkEntry input, boolean saveAllowed);

    /**
     * Loading clears any previous name first, and setLoadedQuery then resets the dirty state.
     * Unloading keeps the name. Either way the title is refreshed afterwards.
     */
    default void loadQuery(BookmarkEntry entry, boolean load) {
        if (load) {
            this.getQueryState().clearQueryName();
            this.getQueryState().setLoadedQuery(entry);
        } else {
            this.getQueryState().clearLoadedQuery();
        }
        this.refreshTitle();
    }

    default BookmarkEntry getQuery() {
        return this.getQueryState().getLoadedQuery();
    }

    /**
     * True only when a loaded query has edits; a query that is merely named does not count here.
     */
    default boolean hasUnsavedChanges() {
        return this.getQueryState().isActive() && this.getQueryState().isLoaded();
    }

    Shell getShell();

    default boolean confirmClose() {
        LoadedQueryTracker tracker = this.getQueryState();
        if (tracker.isActive() && tracker.isLoaded()) {
            // askSave is shown only for a loaded query with edits. Only SAVE_AS_QUERY applies the
            // query, with saving allowed as canSave decides. Closing is refused only on CANCEL.
            SaveChoice answer = QueryDialogs.askSave(this.getShell(), tracker.getLoadedQuery().getItemType().toString(), tracker.getLoadedQuery().getName());
            if (answer == SaveChoice.SAVE_AS_QUERY) {
                this.applyQuery(tracker.getLoadedQuery(), this.canSave(tracker.getLoadedQuery()));
            }
            return answer != SaveChoice.CANCEL;
        }
        return true;
    }

    /**
     * All three keys are written together, and only when a query is loaded. restoreState relies on
     * this when it reads the id and flag after finding a type.
     */
    default void saveState(StateMap state) {
        if (this.getQueryState().isLoaded()) {
            state.setValue("loadedQuery.id", this.getQuery().getId().toString());
            state.setValue("loadedQuery.type", this.getQuery().getItemType().getSpecificTypeString());
            state.setValue("loadedQuery.unsavedChanges", this.hasUnsavedChanges());
        }
    }

    default void restoreState(StateMap state) {
        String typeStr = (String) state.getValue("loadedQuery.type");
        if (typeStr != null) {
            UUID id = UUID.fromString((String) state.getValue("loadedQuery.id"));
            BookmarkEntry entry = null;
            // The stored type string picks the registry root to search: SQL uses sharedRoot,
            // script uses serverRoot, aggregation uses archiveRoot, and collection uses cloudRoot.
            // An unknown type leaves entry null and ends in the warning.
            if (SqlQueryType.kind().getSpecificTypeString().equals(typeStr)) {
                entry = ResourceRegistry.sharedRoot.findById(id);
            } else if (ScriptQueryType.kind().getSpecificTypeString().equals(typeStr)) {
                entry = ResourceRegistry.serverRoot.findById(id);
            } else if (AggregationQueryType.kind().getSpecificTypeString().equals(typeStr)) {
                entry = ResourceRegistry.archiveRoot.findById(id);
            } else if (CollectionQueryType.kind().getSpecificTypeString().equals(typeStr)) {
                entry = ResourceRegistry.cloudRoot.findById(id);
            }
            if (entry != null) {
                // The entry must be loaded before markDirty, because markDirty records dirty state
                // only for a loaded or named query.
                this.getQueryState().setLoadedQuery(entry);
                if ((Boolean) state.getValue("loadedQuery.unsavedChanges")) {
                    this.getQueryState().markDirty();
                }
            } else {
                Logger.warn("Trying to restore query with ID {} but query does not exist (anymore)", id.toString());
            }
        }
    }

    boolean canEdit();

    boolean handleAction(ButtonId buttId);

    boolean hasQuery();

    default boolean allowsSaveAs() {
        return true;
    }

    boolean canSave(BookmarkEntry input);
}
