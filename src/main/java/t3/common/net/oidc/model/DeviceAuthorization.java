package t3.common.net.oidc.model;

import org.apache.commons.lang3.StringUtils;

import t3.common.net.oidc.model.json.DeviceAuthorizationResponse;

/**
 * A started device sign-in: the code to poll with, how often, and what to tell the user.
 */
public class DeviceAuthorization {
    /**
     * RFC 8628 §3.2: 5 seconds when the provider gives no interval.
     */
    private static final int DEFAULT_INTERVAL = 5;

    private final String deviceCode;
    private final int interval;
    private final String message;

    private DeviceAuthorization(String deviceCode, int interval, String message) {
        this.deviceCode = deviceCode;
        this.interval = interval;
        this.message = message;
    }

    public static DeviceAuthorization from(DeviceAuthorizationResponse response) {
        String message = response.getMessage();
        // When the provider sends no message, one is built from the verification URI and user
        // code. The complete URI is added only when the provider gives it.
        if (StringUtils.isBlank(message)) {
            message = "Open " + response.getVerificationUri() + " in a browser and enter the code "
                    + response.getUserCode() + " to sign in.";
            if (response.getVerificationUriComplete() != null) {
                message += "\n\nOr open " + response.getVerificationUriComplete();
            }
        }
        // Only a missing interval becomes 5 seconds; a value the provider sends, even 0, is kept.
        int interval = response.getInterval() == null ? DEFAULT_INTERVAL : response.getInterval();
        return new DeviceAuthorization(response.getDeviceCode(), interval, message);
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    /**
     * @return seconds to wait between polls
     */
    public int getInterval() {
        return interval;
    }

    public String getMessage() {
        return message;
    }
}
