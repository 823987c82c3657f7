/*
 * Jackson binding target for the device authorization answer. Each field takes its JSON name from
 * its annotation and is only read after parsing.
 */
package t3.common.net.oidc.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of the device authorization endpoint (RFC 8628 §3.2).
 */
public class DeviceAuthorizationResponse {
    @JsonProperty("device_code")
    private String deviceCode;
    @JsonProperty("user_code")
    private String userCode;
    @JsonProperty("verification_uri")
    private String verificationUri;
    @JsonProperty("verification_uri_complete")
    private String verificationUriComplete;
    /**
     * A primitive, so an answer without expires_in reads as 0.
     */
    @JsonProperty("expires_in")
    private int expiresIn;
    /**
     * Boxed, so an absent interval stays null and can be told apart from an explicit 0.
     */
    @JsonProperty("interval")
    private Integer interval;
    /**
     * Optional text for the user from the provider; it stays null when the answer has none.
     */
    @JsonProperty("message")
    private String message;

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getVerificationUri() {
        return verificationUri;
    }

    public String getVerificationUriComplete() {
        return verificationUriComplete;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * @return the polling interval in seconds; null when the provider gives none
     */
    public Integer getInterval() {
        return interval;
    }

    public String getMessage() {
        return message;
    }
}
