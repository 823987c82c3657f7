package t3.common.account;

/**
 * The account signed in to the sharing service.
 */
public enum AccountManager {
    INSTANCE;

    /**
     * @return the signed-in account, or null when none is: the program has no sign-in to the
     *         sharing service, so saved queries are the user's own
     */
    public AccountDetails getAccountDetails() {
        return null;
    }
}
