package t3.team;

import java.util.Locale;

/**
 * The e-mail address of an account of the sharing service; addresses are equal ignoring case.
 */
public class EmailAddress {
    private final String address;

    /**
     * The address must not be null, because equals and hashCode read it.
     */
    public EmailAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EmailAddress && address.equalsIgnoreCase(((EmailAddress) other).address);
    }

    @Override
    public int hashCode() {
        // Lowercasing with Locale.ROOT makes the hash independent of the machine's locale, so
        // addresses differing only in case hash alike, as equals requires.
        return address.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
