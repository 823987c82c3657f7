package t3.sharing.events;

/**
 * Shares are waiting for the account: quick shares, invitations or both.
 */
public class ShareInvitationEvent {
}
