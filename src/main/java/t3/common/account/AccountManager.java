package t3.common.account;

import t3.team.api.SharingApi;
import t3.utils.settings.AppSettings;

/**
 * The account signed in to the sharing service; its e-mail address is kept in the setting
 * {@value #ACCOUNT_SETTING}.
 */
public enum AccountManager {
    INSTANCE;

    public static final String ACCOUNT_SETTING = "sharing.account";

    private AccountDetails account;

    /**
     * @return the address of the signed-in account; empty when none is
     */
    public String getEmail() {
        return AppSettings.getInstance().getValue(ACCOUNT_SETTING);
    }

    /**
     * @return the signed-in account, as the sharing service knows it, or null when none is signed
     *         in or the service cannot be reached
     */
    public synchronized AccountDetails getAccountDetails() {
        String email = getEmail();
        // An empty setting means nobody is signed in, and the service is not asked.
        if (email.isEmpty()) {
            return null;
        }
        // The cached account is reused while its address matches the setting, ignoring case.
        // Otherwise it is looked up again, and a null lookup is retried on the next call.
        if (account == null || !account.getEmail().equalsIgnoreCase(email)) {
            account = SharingApi.findAccount(email);
        }
        return account;
    }

    /**
     * Signs in to the sharing service with the address, and keeps it for later runs.
     *
     * @return the account, or null when the service refused it
     */
    public synchronized AccountDetails signIn(String email, String displayName) {
        AccountDetails signedIn = SharingApi.signIn(email, displayName);
        if (signedIn != null) {
            account = signedIn;
            // The address the service returns is saved, not the one passed in, so later
            // comparisons match it.
            AppSettings.getInstance().setValue(ACCOUNT_SETTING, signedIn.getEmail());
            AppSettings.getInstance().save();
        }
        return signedIn;
    }
}
