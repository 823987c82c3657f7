package t3.team;

import t3.common.account.AccountDetails;

/**
 * An invitation to join a shared folder, sent to the signed-in account.
 */
public class SharedFolderInvitation {
    /**
     * SharingApi reads this with Gson by field name, so renaming a field stops it being filled
     * from the service's answer.
     */
    private String id;
    private String folderId;
    private String folderName;
    private AccountDetails sender;
    /**
     * Plain text rather than an enum, so compare it with the exact strings.
     */
    private String state;

    public String getId() {
        return id;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public AccountDetails getSender() {
        return sender;
    }

    /**
     * PENDING until it is accepted or declined (ACCEPTED, DECLINED).
     */
    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        // The sender must be set, or this throws NullPointerException.
        return folderName + " (from " + sender.getDisplayName() + ")";
    }
}
