package t3.common.net.oidc.model;

/**
 * The token endpoint's error codes of the device flow (RFC 8628 §3.5); OTHER stands for the rest.
 */
public enum TokenErrorCode {
    AUTHORIZATION_PENDING,
    SLOW_DOWN,
    ACCESS_DENIED,
    EXPIRED_TOKEN,
    OTHER;

    /**
     * @param code the code as sent, e.g. "authorization_pending"
     */
    public static TokenErrorCode of(String code) {
        for (TokenErrorCode value : values()) {
            // Case is ignored, so "slow_down" gives SLOW_DOWN. A null code matches nothing and
            // gives OTHER.
            if (value.name().equalsIgnoreCase(code)) {
                return value;
            }
        }
        return OTHER;
    }
}
