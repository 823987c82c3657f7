/*
 * Asks the user how to resolve name clashes between incoming shared entries and entries already in
 * the target folder, then records the answer for the caller. Each conflict is a Pair of (existing
 * entry, incoming entry), and a copy name for every incoming entry is computed in the constructor
 * before anything is shown. createDialogArea builds a detailed layout for a single conflict, or a
 * list of radio buttons plus a per-item table for several. okPressed turns the chosen option into
 * three results: entries removed from the caller's selectedIds list, overwriteIds and copyNames,
 * which the caller reads through the getters after open returns.
 */
package app.sharing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.library.tree.nodes.QueryTreeItem;
import t3.resources.QueryKind;
import t3.resources.TreeItem;
import t3.sharing.ResourceItem;
import t3.sharing.ui.tree.SharedEntry;
import t3.utils.CollectionUtils;
import t3.utils.NumberFormats;
import app.utils.connman.ConnectionItem;
import t3.utils.gui.dialogs.ExportModel;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.saved.queries.bookmarks.BookmarkPanel;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

public class ConflictResolutionDialog extends ExportModel {
    /**
     * Raw list of Pair<SharedEntry,SharedEntry>, with the existing entry first and the incoming
     * entry second; each use casts the elements.
     */
    private final List conflicts;
    /**
     * Existing entries already claimed by an overwrite in okPressed; a later incoming entry aimed
     * at the same target is saved as a copy instead.
     */
    private Set seenTargets = new HashSet<>();
    /**
     * Caller's list of incoming entry UUIDs, kept by reference, so removals made when existing
     * resources are kept are visible to the caller.
     */
    private final List selectedIds;
    /**
     * Incoming entry UUID to proposed copy name, filled for every conflict by the constructor.
     */
    private final Map newNames = new HashMap<>();
    /**
     * Incoming entry UUID string to existing entry UUID string, for incoming entries that replace
     * an existing one.
     */
    private final Map overwriteIds = new HashMap<>();
    /**
     * Incoming entry UUID to copy name, for incoming entries saved beside the existing one under a
     * new name.
     */
    private final Map copyNames = new HashMap<>();

    /**
     * perItemButton and perItemPanel are created only by the multi-conflict layout and stay null
     * for a single conflict.
     */
    private Button keepButton,overwriteButton,copyButton,perItemButton;
    private ConflictResolutionPanel perItemPanel;

    /**
     * Stays CANCEL unless okPressed records one of the options.
     */
    private int returnCode = CANCEL;

    public ConflictResolutionDialog(Shell pShell,List pSelectedIds,List pConflicts) {
        super(pShell);
        this.setDefaultSize(470,-1);

        selectedIds = pSelectedIds;
        conflicts = pConflicts;

        // Names are built before the dialog opens, so the single-conflict layout can show one and
        // okPressed can look one up for whichever option is chosen.
        conflicts.forEach(entryPair ->
                newNames.put(entryIdOf((SharedEntry) ((Pair) entryPair).getSecond()),buildCopyName((Pair)entryPair))
        );

        setDialogTitle(NumberFormats.pluralize("Resolve copy conflict",conflicts.size()));
    }

    @Override
    protected Control createDialogArea(Composite pParent) {
        Composite superResult = (Composite)super.createDialogArea(pParent);
        // Exactly one conflict gets the detailed layout with both resources' details; any other
        // count gets the radio list with the per-item table.
        if (conflicts.size() == 1) { buildSingleConflictContent(superResult); }
        else { buildMultiConflictContent(superResult); }
        return superResult;
    }

    private void buildMultiConflictContent(Composite superResult) {
        createLabel(superResult,
                String.format("The target folder already contains %s resources with the same name. What would you like to do? \n",conflicts.size())
        );

        keepButton = new Button(superResult,SWT.RADIO);
        keepButton.setText(ConflictAction.KEEP_EXISTING.getTextToDisplayMultiple());
        // Keep is preselected, so pressing OK without a change keeps every existing resource.
        keepButton.setSelection(true);

        overwriteButton = new Button(superResult,SWT.RADIO);
        overwriteButton.setText(ConflictAction.OVERWRITE_ALL.getTextToDisplayMultiple());

        copyButton = new Button(superResult,SWT.RADIO);
        copyButton.setText(ConflictAction.SAVE_AS_COPIES.getTextToDisplayMultiple());

        perItemButton = new Button(superResult,SWT.RADIO);
        perItemButton.setText("Let me choose for each resource");

        Composite nested = createSection(superResult,true);
        perItemPanel = new ConflictResolutionPanel(nested,conflicts);
        // The table starts disabled. SWT sends a Selection event to a radio button both when it
        // becomes selected and when it loses selection, so this single listener enables and
        // disables the table as the user switches options.
        perItemPanel.setEnabled(perItemButton.getSelection());
        perItemButton.addListener(SWT.Selection,anEvent->perItemPanel.setEnabled(perItemButton.getSelection()));
    }

    private void buildSingleConflictContent(Composite superResult) {
        Pair entryPair = (Pair) conflicts.get(0);
        // join() waits for each resource to load before any widget is built; the existing resource
        // comes from the pair's first entry, the incoming one from the second.
        ResourceItem existingResolution = (ResourceItem) ((SharedEntry) entryPair.getFirst()).loadResource().join();
        ResourceItem resolution = (ResourceItem) ((SharedEntry) entryPair.getSecond()).loadResource().join();

        Label commonMsg = new Label(superResult,SWT.WRAP);
        commonMsg.setText("The target folder already contains a resource called " + existingResolution.getName() + ". What would you like to do? \n");
        commonMsg.setLayoutData(GridDataBuilder.create().grab(true,false).build());

        keepButton = new Button(superResult,SWT.RADIO);
        keepButton.setText(ConflictAction.KEEP_EXISTING.getTextToDisplay());
        keepButton.setSelection(true);

        // The existing resource's details sit under the keep option and the incoming resource's
        // details under the overwrite option.
        addResourceDetails(superResult,existingResolution);

        overwriteButton = new Button(superResult,SWT.RADIO);
        overwriteButton.setText(
                existingResolution.isFolder() ? ConflictAction.OVERWRITE_ALL.getTextToDisplayFolder() :
                        ConflictAction.OVERWRITE_ALL.getTextToDisplay()
        );

        addResourceDetails(superResult,resolution);

        copyButton = new Button(superResult,SWT.RADIO);
        copyButton.setText(ConflictAction.SAVE_AS_COPIES.getTextToDisplay());

        Composite copyNameContainer = createSection(superResult,false);
        Label copyNameMsg = new Label(copyNameContainer,SWT.WRAP);
        // Looks up the copy name by the incoming resource's UUID in the map the constructor
        // filled.
        copyNameMsg.setText("Your version will be saved as " + newNames.get(resourceIdOf(resolution)));
        copyNameMsg.setLayoutData(GridDataBuilder.create().grab(true,false).build());
    }

    private UUID entryIdOf(SharedEntry entry) { return UUID.fromString(entry.getUuid()); }

    private UUID resourceIdOf(ResourceItem act) { return UUID.fromString(act.getUuid()); }

    /**
     * Builds an indented container with margins(22,0,0,0) that grabs extra vertical space only
     * when isExpanded is true.
     */
    private Composite createSection(Composite pSuper,boolean isExpanded) {
        Composite result = new Composite(pSuper,SWT.NONE);
        result.setLayoutData(GridDataBuilder.create().grab(true,isExpanded).build());
        result.setLayout(LayoutBuilder.create().margins(22,0,0,0).build());
        return result;
    }

    /**
     * Builds a bordered box with the resource's icon beside text lines. Folders and bookmarks list
     * their type and last-modified text, and folders stop there; bookmarks then get a query
     * preview, and SQL or MongoDB connections list server, security and last-modified lines.
     */
    private void addResourceDetails(Composite superResult,ResourceItem resolution) {
        Composite container = createSection(superResult,true);

        Composite resultContainer = new Composite(container,SWT.BORDER);
        resultContainer.setLayoutData(GridDataBuilder.create().grab(true,true).build());
        resultContainer.setLayout(LayoutBuilder.create().margins(0,0,0,0).build());

        Composite internal = new Composite(resultContainer,SWT.NONE);
        internal.setLayoutData(GridDataBuilder.create().grab(true,false).build());
        internal.setLayout(LayoutBuilder.create().margins(10,10,10,10).numColumns(2).build());

        Label image = new Label(internal,SWT.NONE);
        image.setLayoutData(GridDataBuilder.create().align(SWT.LEFT,128).build());
        image.setImage(IconRegistry.getImage(resolution.getIcon()));

        Composite panel = new Composite(internal,SWT.NONE);
        panel.setLayoutData(GridDataBuilder.create().build());
        panel.setLayout(LayoutBuilder.create().margins(0,0,0,0).build());
        final Consumer<String> pr = line -> createLabel(panel,line);

        String lastModifiedDisplayed = resolution.getLastModifiedText();
        // Empty last-modified text shows as "unknown"; the connection branch below prints this
        // fallback.
        if (lastModifiedDisplayed.isEmpty()) { lastModifiedDisplayed = "unknown"; }

        // A BookmarkEntry shows its own item type name; any other item reaching this line is
        // labelled "Connection folder".
        if (resolution.isFolder() || (resolution.getType() == TreeItem.BOOKMARK)) {
            pr.accept("Type: " + ((resolution instanceof BookmarkEntry be) ?
                    be.getItemType().getDisplayName() :
                    "Connection folder"));
            pr.accept("Last Modified: " + resolution.getLastModifiedText());
        }

        if (resolution.isFolder()) { return; }

        switch (resolution.getType()) {
            case BOOKMARK: {
                // The preview goes into resultContainer rather than the two-column row, so it
                // spans the box below the icon and text.
                Composite previewSection = new Composite(resultContainer,SWT.NONE);
                previewSection.setLayoutData(GridDataBuilder.create().grab(true,true).build());
                previewSection.setLayout(LayoutBuilder.create().margins(0,0,0,0).build());

                BookmarkPanel preview = new BookmarkPanel(previewSection);
                preview.show((t3.eldanex.gui.bookmarks.BookmarkEntry) resolution);
                break;
            }
            case SQL_CONNECTION:
            case MONGODB_CONNECTION: {
                // A connection-typed item that is not a ConnectionItem gets no extra lines.
                if ((!(resolution instanceof ConnectionItem im))) { return; }
                String sec = im.getSecurityDescription();
                pr.accept("DB Server: " + im.getServerAddress());
                // An empty security description is shown as "none".
                pr.accept("Security: " + (sec.isEmpty() ? "none" : sec));
                pr.accept("Last Modified: " + lastModifiedDisplayed);
                break;
            }
        }
    }

    @Override
    public int open() {
        // With no conflicts there is nothing to ask: OK is returned without showing the dialog,
        // both maps stay empty and selectedIds is unchanged.
        if (conflicts.isEmpty()) { return OK; }
        else { super.open(); }
        // returnCode becomes OK_ID only in okPressed. Closing or cancelling returns CANCEL.
        return returnCode;
    }

    @Override
    protected void okPressed() {
        // The options are tested in the order overwrite, copy, keep, per-item, and whichever is
        // selected sets returnCode to OK_ID.
        if (overwriteButton.getSelection()) {
            returnCode = IDialogConstants.OK_ID;
            // Example: incoming A and B both clash with existing X. A comes first, so overwriteIds
            // gets A to X and X joins seenTargets; B then finds X already seen and goes to
            // copyNames with its precomputed name. Only one incoming entry can replace a given
            // existing entry.
            conflicts.forEach(entry -> {
                Pair<SharedEntry,SharedEntry> casted = (Pair<SharedEntry,SharedEntry>) entry;
                if (seenTargets.contains(casted.getFirst())) {
                    UUID entryId = entryIdOf(casted.getSecond());
                    copyNames.put(entryId,(String) newNames.get(entryId));
                } else {
                    overwriteIds.put(((SharedEntry) casted.getSecond()).getUuid(),((SharedEntry) casted.getFirst()).getUuid());
                }
                seenTargets.add(casted.getFirst());
            });
        } else if (copyButton.getSelection()) {
            returnCode = IDialogConstants.OK_ID;
            // Every incoming entry is saved under its precomputed name and nothing is overwritten.
            conflicts.forEach(entry -> {
                Pair<SharedEntry,SharedEntry> casted = (Pair<SharedEntry,SharedEntry>) entry;
                UUID entryId = entryIdOf(casted.getSecond());
                copyNames.put(entryId,(String) newNames.get(entryId));
            });
        } else if (keepButton.getSelection()) {
            returnCode = IDialogConstants.OK_ID;
            // Keeping the existing resources drops each incoming entry from the caller's
            // selection.
            conflicts.forEach(entry -> selectedIds.remove(entryIdOf((SharedEntry) ((Pair) entry).getSecond())));
        } else if ((perItemButton != null) && perItemButton.getSelection() && (perItemPanel != null)) {
            returnCode = IDialogConstants.OK_ID;
            // Choices are keyed by the existing entry's UUID string, and a conflict the user never
            // edited falls back to KEEP_EXISTING.
            Map selResolutions = perItemPanel.getResolutions();
            conflicts.forEach(entry -> {
                Pair<SharedEntry,SharedEntry> casted = (Pair<SharedEntry,SharedEntry>) entry;
                UUID entryId = entryIdOf(casted.getSecond());
                String existingResource = casted.getFirst().getUuid();
                ConflictAction curResolution = (ConflictAction) selResolutions.getOrDefault(existingResource,ConflictAction.KEEP_EXISTING);

                switch (curResolution) {
                    // KEEP_EXISTING and any other unlisted action drop the incoming entry from the
                    // caller's selectedIds, as keep-all does for every conflict.
                    default: {
                        selectedIds.remove(entryId);
                        break;
                    }
                    case OVERWRITE_ALL: {
                        // Same first-wins rule as overwrite-all, sharing seenTargets, so two rows
                        // set to overwrite the same existing entry yield one overwrite and one
                        // copy.
                        if (seenTargets.contains(casted.getFirst())) {
                            UUID entryId2 = entryIdOf(casted.getSecond());
                            copyNames.put(entryId2,(String) newNames.get(entryId2));
                        } else {
                            overwriteIds.put(((SharedEntry) casted.getSecond()).getUuid(),existingResource);
                        }
                        seenTargets.add(casted.getFirst());
                        break;
                    }
                    case SAVE_AS_COPIES: {
                        copyNames.put(entryId,(String) newNames.get(entryId));
                        break;
                    }
                }
            });
        }
        // All three results are recorded before the parent okPressed runs.
        super.okPressed();
    }

    /**
     * Collects the names of the existing entry's siblings under its parent, counting only
     * SharedEntry children with a shared item whose metadata kind equals the existing entry's
     * kind. The incoming entry's name and these names go to CollectionUtils.uniqueName, and its
     * result becomes the copy name, so names of resources of other kinds are not considered.
     */
    private String buildCopyName(Pair entries) {
        QueryTreeItem parent = ((SharedEntry) entries.getFirst()).getParent();
        String suggestedFileName = ((SharedEntry) entries.getSecond()).getName();
        QueryKind currentKind = ((SharedEntry) entries.getFirst()).getResourceMetadata().getKind();
        List presentNames = parent.getChildren().stream().filter(
                child -> {
                    if (child instanceof SharedEntry ce) {
                        if (ce.getSharedItem() != null) {
                            if (ce.getSharedItem().getMetadata().getKind().equals(currentKind)) { return true; }
                        }
                    }
                    return false;
                }
        ).map(QueryTreeItem::getName).toList();

        return CollectionUtils.uniqueName(suggestedFileName,presentNames);
    }

    /**
     * Both maps are returned directly and are meant to be read after open returns.
     */
    public Map getOverwriteIds() { return overwriteIds; }

    public Map getCopyNames() { return copyNames; }
}
