package t3.sharing.events;

import t3.common.account.AccountDetails;
import t3.team.api.SharingStatus;

/**
 * A quick share for the account arrived, was removed or expired.
 */
public class QuickShareEvent {
    /**
     * The change type tells which of the other fields apply; uuid is the one read for a new share.
     */
    private SharingStatus changeType;
    private String uuid;
    private String id;
    private AccountDetails sender;
    private String resourceName;

    public SharingStatus getChangeType() {
        return changeType;
    }

    /**
     * The quick share to read, for a new one.
     */
    public String getUuid() {
        return uuid;
    }

    public String getId() {
        return id;
    }

    public AccountDetails getSender() {
        return sender;
    }

    public String getResourceName() {
        return resourceName;
    }
}
