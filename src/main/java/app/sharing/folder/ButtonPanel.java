package app.sharing.folder;

import t3.team.SharedFolderInvitation;

/**
 * A row of the pending invitations, with its accept and decline cells.
 */
class ButtonPanel {
    private final SharedFolderInvitation invitation;

    /**
     * One row per invitation; the row's text is that of the invitation.
     */
    ButtonPanel(SharedFolderInvitation invitation) {
        this.invitation = invitation;
    }

    SharedFolderInvitation getInvitation() {
        return invitation;
    }

    @Override
    public String toString() {
        return invitation.toString();
    }
}
