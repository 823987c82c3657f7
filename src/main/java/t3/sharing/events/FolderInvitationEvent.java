package t3.sharing.events;

import t3.team.api.SharingStatus;

/**
 * An invitation to a shared folder was sent to the account, or withdrawn.
 */
public class FolderInvitationEvent {
    /**
     * Which id is set depends on the change type: invitationId for a new invitation, id for a
     * withdrawn one.
     */
    private SharingStatus changeType;
    private String invitationId;
    private String id;

    public SharingStatus getChangeType() {
        return changeType;
    }

    /**
     * The invitation to read, for a new one.
     */
    public String getInvitationId() {
        return invitationId;
    }

    /**
     * The invitation to drop, for a withdrawn one.
     */
    public String getId() {
        return id;
    }
}
