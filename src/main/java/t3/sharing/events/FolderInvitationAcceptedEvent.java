package t3.sharing.events;

import t3.common.account.AccountDetails;

/**
 * An account accepted the account's invitation to a shared folder.
 */
public class FolderInvitationAcceptedEvent {
    /**
     * Private with no setters or constructor, so only reflection fills these fields; otherwise
     * they stay null.
     */
    private AccountDetails acceptedBy;
    private String folderName;

    public AccountDetails getAcceptedBy() {
        return acceptedBy;
    }

    public String getFolderName() {
        return folderName;
    }
}
