/*
 * Base of the SuccessResult and ErrorResult pair; its package-private constructor keeps subclasses
 * inside this package.
 */
package t3.common.oidc;

public abstract class OidcResult {
    OidcResult() {}

    public boolean isSuccess() {
        return this instanceof SuccessResult;
    }

    public boolean isFailure() {
        return this instanceof ErrorResult;
    }

    /**
     * Calling this on a SuccessResult throws ClassCastException, and getSuccess on an ErrorResult
     * does the same, so check isFailure or isSuccess first.
     */
    public Object getFailure() {
        return ((ErrorResult) this).getError();
    }

    public Object getSuccess() {
        return ((SuccessResult) this).getValue();
    }
}
