package t3.sharing.events;

import t3.common.account.AccountDetails;

/**
 * An account accepted a quick share that the account sent.
 */
public class QuickShareAcceptedEvent {
    /**
     * Private with no setters or constructor, so only reflection fills these fields; otherwise
     * they stay null.
     */
    private AccountDetails acceptedBy;
    private String resourceName;

    public AccountDetails getAcceptedBy() {
        return acceptedBy;
    }

    public String getResourceName() {
        return resourceName;
    }
}
