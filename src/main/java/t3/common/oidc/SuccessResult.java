/*
 * Success variant of OidcResult; callers cast the untyped value, e.g. to DeviceAuthorization or
 * TokenResult.
 */
package t3.common.oidc;

public final class SuccessResult extends OidcResult {
    private final Object value;

    public SuccessResult(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
