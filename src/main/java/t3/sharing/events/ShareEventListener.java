package t3.sharing.events;

/**
 * Told of the events of the sharing service that concern the signed-in account.
 */
public interface ShareEventListener {
    /**
     * ShareInvitationEvent carries no fields, so the listener reads the waiting shares itself.
     */
    void onShareInvitation(ShareInvitationEvent event);

    void onFolderInvitation(FolderInvitationEvent event);

    void onFolderInvitationAccepted(FolderInvitationAcceptedEvent event);

    void onQuickShare(QuickShareEvent event);

    void onQuickShareAccepted(QuickShareAcceptedEvent event);
}
