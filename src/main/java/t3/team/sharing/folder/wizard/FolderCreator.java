package t3.team.sharing.folder.wizard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import app.sharing.ShareController;
import app.sharing.SharedResourceItem;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.bookmarks.ResourceRegistry;
import t3.resources.QueryMetadata;
import t3.team.EmailAddress;
import t3.team.ResourceItem;
import t3.team.ShareTarget;
import t3.team.api.SharingApi;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Fills a new shared folder: adds its resources and invites its members.
 */
public final class FolderCreator {
    private FolderCreator() {
    }

    /**
     * Adds the folder's resources to it and invites the members. A resource shared itself leaves
     * this machine's saved queries for the folder; a copy leaves the original.
     *
     * @return whether the resources were added and the members invited
     */
    public static boolean addResources(ShareTarget folder, List<EmailAddress> members, Consumer<Exception> onError, Shell shell) {
        // Every upload is built before any call to the service is made.
        List<SharedResourceItem> uploads = new ArrayList<>();
        List<QueryMetadata> moved = new ArrayList<>();
        for (ResourceItem resource : folder.getResources()) {
            BookmarkEntry entry = (BookmarkEntry) resource.getMetadata();
            // A shared resource is moved into the folder, and any other is copied, as the method
            // doc states.
            BookmarkEntry shared = (BookmarkEntry) (resource.isShared() ? entry.copyForMove() : entry.copy());
            // The parent is cleared so that the item sits at the folder's top level instead of
            // keeping its local parent id.
            shared.setParentId(null);
            uploads.add(SharingApi.toSharedItem(shared));
            // Only moved resources are synced out of this machine's saved queries afterwards.
            if (resource.isShared()) {
                moved.add(entry.getQueryMetadata());
            }
        }
        boolean done = true;
        try {
            SharingApi.addResources(folder, uploads);
            // The sync runs only after the upload succeeds, so a failed upload keeps the moved
            // queries on this machine.
            ResourceRegistry.syncResources(moved);
        } catch (IOException e) {
            onError.accept(e);
            MessageDialogs.showError(shell, "Shared folder", "The resources could not be added to \"" + folder.getName() + "\": " + e.getMessage());
            done = false;
        }
        // An empty member list makes no call. Invitations are still tried when adding the
        // resources failed.
        if (!members.isEmpty()) {
            try {
                SharingApi.invite(folder, members);
            } catch (IOException e) {
                onError.accept(e);
                MessageDialogs.showError(shell, "Shared folder", "The members could not be invited to \"" + folder.getName() + "\": " + e.getMessage());
                done = false;
            }
        }
        // The refresh runs even after a failure, so the shown folders follow what the service now
        // holds.
        ShareController.getInstance().refreshFolders();
        // Returns false if either step failed. Each failure has already been reported through
        // onError and a dialog.
        return done;
    }
}
