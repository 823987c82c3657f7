/*
 * Failure variant of OidcResult; the error is untyped, e.g. a message string or a TokenError.
 */
package t3.common.oidc;

public final class ErrorResult extends OidcResult {
    private final Object error;

    public ErrorResult(Object error) {
        this.error = error;
    }

    public Object getError() {
        return error;
    }
}
