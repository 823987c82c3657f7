package t3.common.net.oidc.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An error answer of the token endpoint (RFC 6749 §5.2, RFC 8628 §3.5).
 */
public class TokenErrorResponse {
    /**
     * TokenErrorCode.of maps this code, null included.
     */
    @JsonProperty("error")
    private String error;
    /**
     * Optional human-readable text.
     */
    @JsonProperty("error_description")
    private String errorDescription;

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
