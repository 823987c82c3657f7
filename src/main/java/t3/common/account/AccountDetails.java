package t3.common.account;

/**
 * A signed-in account of the sharing service, as shown to its team.
 */
public class AccountDetails {
    private final String displayName;

    public AccountDetails(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
