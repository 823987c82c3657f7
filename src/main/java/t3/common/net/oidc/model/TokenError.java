package t3.common.net.oidc.model;

import t3.common.net.oidc.model.json.TokenErrorResponse;

/**
 * An error answer of the token endpoint.
 */
public class TokenError {
    private final TokenErrorCode error;
    private final String code;
    private final String errorDescription;

    private TokenError(String code, String errorDescription) {
        // Unknown or null codes map to OTHER. The raw code is kept for the description.
        this.error = TokenErrorCode.of(code);
        this.code = code;
        this.errorDescription = errorDescription;
    }

    public static TokenError from(TokenErrorResponse response) {
        return new TokenError(response.getError(), response.getErrorDescription());
    }

    public TokenErrorCode getError() {
        return error;
    }

    /**
     * @return the provider's description, or the error code when it gives none
     */
    public String getErrorDescription() {
        // Gives "null" when the answer carried neither a description nor a code.
        return errorDescription != null ? errorDescription : String.valueOf(code);
    }
}
