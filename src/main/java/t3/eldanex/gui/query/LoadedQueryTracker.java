/*
 * Tracks which saved query, if any, is loaded into an editor, the name it was given, and whether
 * it has unsaved edits. It mirrors that state in the editor's title text by adding or removing a
 * trailing '*'. It also reports name, loaded query and modified flag to the host, which routes
 * them to its info panel. Setting a name or a loaded query clears the dirty flag and strips the
 * marker, so a fresh load or rename starts clean. Opening a query the user neither owns nor may
 * edit shows a read-only warning.
 */
package t3.eldanex.gui.query;

import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import t3.common.account.AccountDetails;
import t3.common.account.AccountManager;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.resources.QueryKind;
import t3.resources.QueryMetadata;
import t3.resources.cache.ResourceCache;
import t3.utils.FeatureGuard;
import t3.utils.Platform;
import t3.utils.NumberFormats;
import t3.utils.gui.dialogs.DialogType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.EditableHost;
import t3.utils.registry.ComponentRegistry;
import t3.utils.saved.queries.bookmarks.QueryPermissions;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.editor.TextEditorHandle;
import t3.utils.widgets.editor.TextEditorWrapper;

/**
 * The text handle is optional. When none is given, getTextEditor returns null and the title
 * updates depend on how FutureUtils treats that null.
 */
public class LoadedQueryTracker {
    private final QueryEditorHost host;
    private final TextEditorWrapper textHandle;
    private BookmarkEntry loadedQuery = null;
    private String queryName = null;
    /**
     * Only set to true by markDirty, and only while a query is loaded or named. setQueryName and
     * setLoadedQuery reset it.
     */
    private boolean dirty = false;

    public LoadedQueryTracker(QueryEditorHost host, TextEditorHandle handle) {
        this.host = host;
        if (handle != null) {
            this.textHandle = new TextEditorWrapper(handle);
        } else {
            this.textHandle = null;
        }
    }

    public boolean isActive() {
        // Unsaved edits count only when they belong to a loaded or named query. Typing into an
        // unnamed, unloaded editor never makes this true.
        return this.dirty && (this.isLoaded() || this.hasName());
    }

    public boolean hasName() {
        return this.queryName != null;
    }

    public boolean hasNonEmptyName() {
        return !(Strings.isNullOrEmpty(this.queryName));
    }

    public boolean isLoaded() {
        return this.loadedQuery != null;
    }

    public BookmarkEntry getLoadedQuery() {
        return this.loadedQuery;
    }

    public TextEditorHandle getTextEditor() {
        return this.textHandle == null ? null : this.textHandle.getHandle();
    }

    public void markDirty() {
        TextEditorHandle tev = this.getTextEditor();
        if (t3.utils.widgets.FutureUtils.isDisposed(tev)) {
            return;
        }
        // The host's modified flag and dirty are updated only for a loaded or named query. The '*'
        // below may still be added for hosts that are not EditableHost.
        boolean active = this.isLoaded() || this.hasName();
        if (active) {
            this.host.setModified(true);
            this.dirty = true;
        }
        StyledString text = tev.getStyledText();
        // An empty title is left alone. For an EditableHost the marker needs a loaded or named
        // query, which keeps scratch editors unmarked.
        if (!text.isEmpty() && (!(this.host instanceof EditableHost) || active)) {
            // a trailing '*' marks unsaved changes in the title
            if (ComponentRegistry.currentEditor() == null && !text.getString().endsWith("*")) {
                tev.setStyledText(text.append("*"));
            }
        }
    }

    public void clearQueryName() {
        this.setQueryName(null);
    }

    public void setQueryName(String queryName) {
        // The normalized form is what reaches the title and the field, so callers may pass raw
        // user input.
        queryName = NumberFormats.normalizeName(queryName);
        this.host.setTitle(queryName);
        this.queryName = queryName;
        // Renaming counts as saving, so the dirty state and one trailing '*' are dropped. dirty is
        // cleared before the disposal check, so a disposed editor still ends up clean.
        if (this.dirty) {
            this.dirty = false;
            TextEditorHandle tev = this.getTextEditor();
            if (FutureUtils.isDisposed(tev)) {
                return;
            }
            String text = tev.getText();
            if (!text.isEmpty() && text.charAt(text.length() - 1) == '*') {
                tev.setText(text.substring(0, text.length() - 1));
            }
        }
    }

    public void clearLoadedQuery() {
        this.setLoadedQuery(null);
    }

    public void reset() {
        this.clearQueryName();
        this.clearLoadedQuery();
    }

    public void setLoadedQuery(BookmarkEntry query) {
        // Entries with a blank name are treated as no query at all, so the host shows nothing and
        // isLoaded becomes false.
        if (query != null && StringUtils.isBlank(query.getName())) {
            query = null;
        }
        this.host.showQuery(query);
        this.loadedQuery = query;
        TextEditorHandle tev = this.getTextEditor();
        AccountDetails details = AccountManager.INSTANCE.getAccountDetails();
        // The permission check needs a loaded query, a usable editor to parent the dialog, and
        // signed-in account details. If any is missing, no warning appears.
        if (query != null && FutureUtils.isUsable(tev) && details != null) {
            QueryMetadata qm = query.getQueryMetadata();
            // Edit rights can come from the parent folder, so its metadata is looked up in the
            // resource cache by the query's parent folder id.
            QueryMetadata sf = ResourceCache.INSTANCE.getResource(qm.getParentFolderId());
            if (!QueryPermissions.isOwner(qm) && !QueryPermissions.canEdit(qm, sf, details)) {
                QueryKind kind = query.getItemType();
                StringBuilder b = new StringBuilder("The loaded ");
                String abbrevOwnerName;
                // The owner name is shortened per platform to fit the dialog: on Mac a
                // 20-character name becomes its first 12 characters plus "...", while Linux and
                // other platforms allow 34 and 38 characters.
                if (Platform.isMac()) {
                    abbrevOwnerName = StringUtils.abbreviate(qm.getOwner().getDisplayName(), 15);
                } else if (Platform.isLinux()) {
                    abbrevOwnerName = StringUtils.abbreviate(qm.getOwner().getDisplayName(), 34);
                } else {
                    abbrevOwnerName = StringUtils.abbreviate(qm.getOwner().getDisplayName(), 38);
                }
                b.append(kind).append(" was set as read-only by ").append(abbrevOwnerName).append(". ").append("Any changes to it can only be saved as a new ").append(kind).append(".");
                MessageDialogs.open(tev.getControl().getShell(), FeatureGuard.getName(), b.toString(), MessageDialogs.options().type(DialogType.WARNING));
            }
        }
        // Loading a query discards the old dirty state the same way setQueryName does, stripping
        // one trailing '*'.
        if (this.dirty) {
            this.dirty = false;
            if (FutureUtils.isDisposed(tev)) {
                return;
            }
            String text = tev.getText();
            if (!text.isEmpty() && text.charAt(text.length() - 1) == '*') {
                tev.setText(text.substring(0, text.length() - 1));
            }
        }
    }

    /**
     * Only replaces the field. Unlike setLoadedQuery, it does not notify the host, skips the
     * permission warning, and leaves dirty and the title untouched.
     */
    public void setLoadedQueryQuietly(BookmarkEntry query) {
        this.loadedQuery = query;
    }
}
