package t3.team.sharing;

import java.util.List;

import app.sharing.ShareController;
import t3.team.SharedFolderInvitation;
import t3.team.api.SharingApi;

/**
 * The invitations to shared folders that the signed-in account has been sent.
 */
public enum InvitationService {
    INSTANCE;

    /**
     * This reads from the sharing service on each call. Nothing is cached in this enum.
     */
    public List<SharedFolderInvitation> getTeamSharingFolderInvitations() {
        return SharingApi.getInvitations();
    }

    /**
     * Joins the folder, whose resources then show among the saved queries.
     */
    public boolean acceptSharedFolderInvitation(SharedFolderInvitation invitation) {
        boolean accepted = SharingApi.answerInvitation(invitation, true);
        // Folders are refreshed only after the service accepts. A failed answer leaves the shown
        // folders as they were.
        if (accepted) {
            ShareController.getInstance().refreshFolders();
        }
        return accepted;
    }

    /**
     * Declining does not change the folder list, so no refresh follows.
     */
    public boolean declineSharedFolderInvitation(SharedFolderInvitation invitation) {
        return SharingApi.answerInvitation(invitation, false);
    }
}
