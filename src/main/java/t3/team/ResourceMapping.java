package t3.team;

import java.util.Map;

import app.sharing.folder.CopyOperation;
import t3.common.account.AccountDetails;
import t3.common.account.AccountManager;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.library.tree.nodes.QueryTreeItem;

/**
 * Turns the resources chosen for a shared folder into the resources to add to it.
 */
public final class ResourceMapping {
    private ResourceMapping() {
    }

    /**
     * Adds a resource to the folder for each chosen saved query: the query itself, or a copy of it
     * when its operation is {@link CopyOperation#COPY}.
     */
    public static void applyMapping(Map<QueryTreeItem, CopyOperation> operations, ShareTarget folder) {
        // Read once for all items; with no account the owner stays null.
        AccountDetails account = AccountManager.INSTANCE.getAccountDetails();
        operations.forEach((item, operation) -> {
            BookmarkEntry entry = item.getEntry();
            // Items without a saved entry, and folders, are skipped, so only queries are added.
            if (entry == null || entry.isFolder()) {
                return;
            }
            ResourceItem resource = new ResourceItem();
            resource.setShareTarget(folder);
            // Any operation other than DO_NOT_COPY, COPY included, makes a copy.
            resource.setShared(operation == CopyOperation.DO_NOT_COPY);
            resource.setName(entry.getName());
            resource.setOwner(account == null ? null : account.getDisplayName());
            resource.setCreated(entry.getDate());
            resource.setSize(entry.getContent().length());
            // The entry is stored as the metadata; getDescription reads its kind from it.
            resource.setMetadata(entry);
            // Adds to the folder's list in place, so calling twice adds each item twice.
            folder.getResources().add(resource);
        });
    }
}
