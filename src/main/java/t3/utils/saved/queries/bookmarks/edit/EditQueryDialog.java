/*
 * Edits a saved query or script in a dialog with a name field, a location combo, a target selector
 * and a type-specific content editor. On Save it builds a new entry from these fields and hands it
 * to the item's registry in place of the original. The name field and the location combo both call
 * updateButtonState. That method enables Save only when the name is non-blank, the chosen folder
 * allows sharing and the account may edit the shared resource. Delete passes the item's metadata
 * to ResourceRegistry.syncResources. The outcome of either path is kept in saveResult, which
 * showAndGetResult and getResult return.
 */
package t3.utils.saved.queries.bookmarks.edit;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.types.ObjectId;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.account.AccountDetails;
import t3.common.account.AccountManager;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.eldanex.gui.query.NameTooLongException;
import t3.eldanex.gui.query.TargetSelector;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.eldanex.gui.target.QueryTarget;
import t3.resources.QueryMetadata;
import t3.resources.cache.ResourceCache;
import t3.utils.Feature;
import t3.utils.ItemListProvider;
import t3.utils.Platform;
import app.utils.connman.LocationComboBuilder;
import t3.utils.gui.TextChangeListener;
import t3.utils.gui.ValidatedText;
import t3.utils.gui.dialogs.ExportModel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.saved.queries.bookmarks.PermissionChoice;
import t3.utils.saved.queries.bookmarks.QueryPermissions;
import t3.utils.saved.queries.bookmarks.SaveResult;
import t3.utils.sql.SqlQueryType;

public class EditQueryDialog extends ExportModel implements ItemListProvider {

    /**
     * Custom button id passed to createButton for Delete and matched in buttonPressed; it must
     * differ from the standard OK and Cancel ids, or the switch would intercept them.
     */
    private static final int DELETE_BUTTON_ID = 102;

    private final BookmarkEntry item;
    private ValidatedText nameField;
    private ItemEditor contentEditor;
    private Combo locationCombo;
    private TargetSelector targetSelector;

    /**
     * Snapshot of all items under the local root, taken once at construction and returned by
     * getItems.
     */
    private final List choices;
    private boolean deleted = false;
    /**
     * Set by updateButtonState when team sharing is on and the selected folder is missing or not
     * writable; the same object is handed to LocationComboBuilder.
     */
    private final AtomicBoolean sharingDisabled = new AtomicBoolean(false);

    /**
     * Replaced by the registry's update result on Save or by BOOKMARK_DELETED on a successful
     * Delete; otherwise it stays BOOKMARK_NOT_SAVED.
     */
    SaveResult saveResult = SaveResult.BOOKMARK_NOT_SAVED;

    public EditQueryDialog(Shell parentShell, BookmarkEntry item) {
        super(parentShell, "EditQueryDialog_", true);
        choices = ResourceRegistry.localRoot.allItems();
        this.item = item;
        if(item == null) {
            Logger.warn("Editing item is null, closing tab");
            close();
        }
        setDefaultSize(600, 516);
    }

    @Override
    public void create() {
        // Selections are applied only after super.create(), because that builds the dialog area
        // where locationCombo and targetSelector are created; the connection target is selected
        // first, then the collection target.
        super.create();
        selectLocation(locationCombo, item.getQueryMetadata());
        targetSelector.select(item.getConnectionTarget());
        targetSelector.select(item.getCollectionTarget());
    }

    public BookmarkEntry buildQuery() throws Exception {
        // The name length is measured before trimming. A 126-character name throws
        // NameTooLongException, which okPressed reports apart from other errors.
        String queryString = this.contentEditor.readName(nameField);

        if (queryString.length() > 125) {
            throw new NameTooLongException(QueryPermissions.nameTooLongMessage("query"));
        }

        // The content editor may throw here, for example when aggregation text fails to parse;
        // okPressed turns that into the Invalid Query Input message.
        BookmarkEntry entry = contentEditor.createItem();
        entry.setName(queryString.trim());
        QueryMetadata location = getSelectedLocation(locationCombo);
        // The editor kept the original parent id, but the folder chosen in the combo replaces it,
        // or null when getSelectedLocation returns none.
        entry.setParentId((location == null) ? null : location.getId());
        QueryTarget target = targetSelector.getSelectedTarget();
        // A target without a connection is ignored, so setTarget is not called for it.
        if (target != null && target.getConnection() != null) {
            entry.setTarget(target);
        }
        return entry;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite) super.createDialogArea(parent);
        // The grid has two columns, but every row below spans both, so each field takes a full row
        // in the order it is created.
        dialogArea.setLayout(LayoutBuilder.create().numColumns(2).margins(10, 10, 10, 10).spacing(10, 10).build());
        dialogArea.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        // Let Return without Ctrl trigger the default button
        dialogArea.addTraverseListener(e -> {
            if (SWT.TRAVERSE_RETURN == e.detail && 0 == (e.stateMask & SWT.CONTROL)) {
                e.doit = true;
            }
        });

        // The order of these calls is the row order: name, location, target, then the content
        // editor, which grabs the remaining vertical space.
        createNameField(dialogArea, item.getName());
        createLocationField(dialogArea);
        createTargetField(dialogArea);
        createContentEditor(dialogArea);

        return dialogArea;
    }

    private void createContentEditor(Composite parent) {
        // Any other item type leaves contentEditor null.
        if(item instanceof SqlQueryType) {
            SqlQueryType sqlQueryType = (SqlQueryType) item;
            contentEditor = new SqlQueryEditor(parent, sqlQueryType);
        } else if( item instanceof ScriptQueryType ) {
        	ScriptQueryType scriptQueryType = (ScriptQueryType) item;
        	contentEditor = new ShellScriptEditor(parent, scriptQueryType);
        } else if( item instanceof AggregationQueryType ) {
            AggregationQueryType aggregationQueryType = (AggregationQueryType) item;
            contentEditor = new AggregationQueryEditor(parent, aggregationQueryType);
        } else {
            Logger.warn("Bookmark edit content is not defined for given parent tab");
        }
    }

    public void createNameField(Composite parent, String value) {
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.CENTER).span(2, 1).build());
        label.setText(String.format("%s name", item.getItemType().getDisplayName()));
        nameField = new ValidatedText(parent, value);
        nameField.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(true, false).build());
        nameField.setText(value);
        // Each text change re-runs updateButtonState, so Save follows whether the name is blank as
        // the user types.
        nameField.addChangeListener((TextChangeListener) EditQueryDialog.this::updateButtonState);

    }

    private void updateButtonState() {
        QueryMetadata folder = getSelectedLocation(locationCombo);
        // Example: with team sharing on and no folder selected, the flag becomes true and Save
        // stays disabled whatever the name is.
        sharingDisabled.set(Feature.TEAM_SHARING.isEnabled() && (folder == null || !folder.isWritable()));

        Button button = getButton(IDialogConstants.OK_ID);
        // Returns without changing anything when FutureUtils.isDisposed reports the OK button as
        // disposed.
        if (FutureUtils.isDisposed(button))
            return;

        // Base rule: sharing is allowed, the combo is enabled, and the name is non-blank after
        // trimming; a missing name counts as empty.
        boolean enabled = !sharingDisabled.get() && locationCombo.isEnabled() &&
                          !nameField.getOptionalText().orElse("").trim().isEmpty();

        // Looks up the cached resource by the item's ObjectId in hex form; a null at any step of
        // the chain gives null.
        QueryMetadata queryLookUp = Optional.ofNullable(item.getQueryMetadata())
                                            .map(QueryMetadata::getObjectId)
                                            .map(ObjectId::toHexString)
                                            .map(ResourceCache.INSTANCE::getResource)
                                            .orElse(null);

        // For a non-private resource, Save also needs account details and edit rights on the
        // resource and its original parent folder; without account details Save is disabled.
        if (!QueryPermissions.isPrivate(queryLookUp)) {
            AccountDetails selfUser = AccountManager.INSTANCE.getAccountDetails();
            if (selfUser == null) {
                enabled = false;
            } else {
                QueryMetadata originalFolder = ResourceCache.INSTANCE.getResource(queryLookUp.getParentFolderId());
                // disable updates in any case the user doesn't have edit title/content permissions on the shared resource
                if (!QueryPermissions.canEdit(queryLookUp, originalFolder, selfUser)) {
                    enabled = false;
                }
            }
        }

        button.setEnabled(enabled);
    }

    private void createLocationField(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Location");
        label.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).span(2, 1).build());

        // The combo is built with the sharingDisabled flag object, then wired so that each
        // selection re-runs updateButtonState.
        locationCombo = new LocationComboBuilder(parent, sharingDisabled).getCombo();
        if (Platform.isLinux()) {
            // On Linux the layout data goes on the combo's parent composite rather than on the
            // combo itself.
            locationCombo.getParent().setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).build());
        } else {
            locationCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).build());
        }
        locationCombo.addListener(SWT.Selection, e -> updateButtonState());
    }

    private void createTargetField(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(String.format("%s target", item.getItemType().getDisplayName()));
        label.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).span(2, 1).build());

        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(LayoutBuilder.create().build());
        panel.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());

        // The selector sits in its own panel and is given the item; create() later selects the
        // item's connection and collection targets in it.
        targetSelector = new TargetSelector(panel, item);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Delete is enabled only for a persisted item. Save is the default button, placed before
        // Cancel on Windows and after it elsewhere.
        createButton(parent, DELETE_BUTTON_ID, "Delete", false);
        getButton(DELETE_BUTTON_ID).setEnabled(item.isPersisted());
        if (Platform.isWindows()) {
            createButton(parent, IDialogConstants.OK_ID, "&Save", true);
            createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
        } else {
            createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
            createButton(parent, IDialogConstants.OK_ID, "&Save", true);
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Delete is handled here; other ids go to the JFace handling, which routes OK to okPressed
        // and Cancel to cancelPressed.
        switch (buttonId) {
            case DELETE_BUTTON_ID:
                deleteQuery();
                break;
            default:
                super.buttonPressed(buttonId);
                break;
        }
    }

    @Override
    protected void okPressed() {
        final BookmarkEntry modifiedItem;
        try {
            // On any build error the dialog shows a message and stays open, so the user can
            // correct the input.
            modifiedItem = buildQuery();
        } catch (NameTooLongException e) {
            Logger.error(e, e.getMessage());
            MessageDialogs.showError(getShell(), "Query name is too long", e.getMessage());
            return;
        } catch (Exception e) {
            Logger.error(e, e.getMessage());
            MessageDialogs.showError(getShell(), "Invalid Query Input", "The query contains error(s). Please review the query content.\n\n" + e.getMessage());
            return;
        }

        // When the built entry equals the original, the dialog closes without a registry update,
        // leaving saveResult unchanged.
        if (modifiedItem.equals(item)) {
            close();
            return;
        }

        // The remaining checks and the save run in a task given to FutureUtils.runOnDisplay; each
        // early return inside it leaves the dialog open.
        FutureUtils.runOnDisplay(FutureUtils.getDisplay(), () -> {
            // Cancelling the shared-change confirmation abandons the save.
            if (QueryPermissions.confirmSharedChange(getShell(), this.item.getQueryMetadata(), this.item.getItemType()) == PermissionChoice.CANCEL) {
                return;
            }

            ResourceRegistry ri = item.getRegistry();
            boolean remove = true;

            // Check if we have any active resource with same name
            QueryMetadata existingItem = ri.findResourceByName(modifiedItem.getName(), modifiedItem.getParentId());

            // A resource with the same name in the target folder counts as a conflict only if its
            // id differs from this entry's id.
            if (null != existingItem && !modifiedItem.getId().equals(existingItem.getId())) {
                // A conflicting resource that is not overwritable blocks the save outright; an
                // overwritable one is replaced only after the user confirms Overwrite.
                if (!QueryPermissions.isOverwritable(existingItem)) {
                    MessageDialogs.showError(getShell(), "Name already in use", String.format("A %s of this type named \"%s\" already exists and is set to read-only, so it can't be\noverwritten. Please choose a different name or folder.", this.item.getItemType(), modifiedItem.getName()));
                    return;
                }

                if (!MessageDialogs.confirm(getShell(), "Name already in use", String.format("A %s of this type named \"%s\" already exists. Do you want to overwrite it?", this.item.getItemType(), modifiedItem.getName()), "Overwrite")) {
                    return;
                }

                // The conflicting resource is passed to syncResources, and its boolean result
                // decides whether the update goes ahead; false leaves the dialog open.
                remove = ResourceRegistry.syncResources(Collections.singletonList(existingItem));

            }

            if (!remove) {
                return;
            }

            // updateEntry receives the original and the rebuilt entry. Only a saved result closes
            // the dialog with OK; otherwise a warning is logged and the dialog stays open.
            saveResult = ri.updateEntry(item, modifiedItem);

            if (saveResult.isSaved()) {
                EditQueryDialog.super.okPressed();
            } else {
                Logger.warn("Failed to edit query " + item.getName());
            }
        });
    }

    private void deleteQuery() {
        // Without a registry, Delete does nothing.
        ResourceRegistry ri = item.getRegistry();
        if (ri == null) {
            return;
        }

        String message = String.format("Are you sure you want to delete the %s?", item.getItemType());
        String title = "Confirm";

        if (!MessageDialogs.confirm(getShell(), title, message, "Delete")) {
            return;
        }


        // Only when syncResources reports success is the dialog marked deleted and closed with
        // BOOKMARK_DELETED; otherwise a warning is logged and it stays open.
        if (ResourceRegistry.syncResources(Collections.singletonList(item.getQueryMetadata()))) {
            deleted = true;
            saveResult = SaveResult.BOOKMARK_DELETED;
            close();
        } else {
            Logger.warn("Failed to remove query named " + item.getName());
        }
    }

    /**
     * True only after a successful Delete.
     */
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(String.format("Edit %s", item.getItemType()));
    }

    public SaveResult showAndGetResult() {
        // Returns saveResult as it stands when open() returns.
        super.open();
        return saveResult;
    }

    public SaveResult getResult() {
        return saveResult;
    }

    @Override
    public List getItems() {
        return choices;
    }
}
