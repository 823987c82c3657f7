package t3.common.account;

/**
 * An account of the sharing service, known by its e-mail address and shown to its team by name.
 */
public class AccountDetails {
    private final String email;
    private final String displayName;

    /**
     * Both values are kept as given; neither is checked for null or emptiness.
     */
    public AccountDetails(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
