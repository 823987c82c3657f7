/*
 * Performs the HTTP exchanges of the OIDC flows, with a fresh WebClient for each call: discovery
 * fetch, device authorization, device token polling, refresh token grant and authorization code
 * exchange. Each call posts form parameters or sends a GET, treats only status 200 as success, and
 * maps the JSON body into model types. Errors are handled in two ways. requestDeviceAuthorization,
 * pollDeviceToken and refreshToken rethrow any exception wrapped in a RuntimeException through
 * ThrowingSupplier. fetchDiscovery and exchangeAuthCode turn exceptions into a result that carries
 * the error.
 */
package t3.common.oidc;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.common.net.http.WebClient;
import t3.common.net.http.WebResponse;
import t3.common.net.oidc.model.DeviceAuthorization;
import t3.common.net.oidc.model.ProviderMetadata;
import t3.common.net.oidc.model.TokenError;
import t3.common.net.oidc.model.TokenResult;
import t3.common.net.oidc.model.json.DeviceAuthorizationResponse;
import t3.common.net.oidc.model.json.DiscoveryDocument;
import t3.common.net.oidc.model.json.TokenErrorResponse;
import t3.common.net.oidc.model.json.TokenResponse;
import t3.utils.JsonUtils;

public class OidcTokenClient {

    /**
     * Status 200 gives a SuccessResult holding a DeviceAuthorization; any other status gives an
     * ErrorResult holding a message string. DeviceCodeAuthenticator casts to exactly these types.
     */
    public OidcResult requestDeviceAuthorization(
            String clientId,
            String scopes,
            String endpoint) {

        return (OidcResult) ThrowingSupplier.runUnchecked(() -> {

            Map params = new HashMap();
            params.put("client_id", clientId);
            params.put("scope", scopes);

            WebResponse response =
                    WebClient.create().postForm(
                            new URI(endpoint),
                            params)
                            .execute();

            // Body and status are logged because the returned message carries only the status
            // text.
            if (response.getStatusCode() != 200) {
                Logger.error("Response body: " + response.getBody());
                Logger.error("Status code: " + response.getStatusCode());
                return new ErrorResult(
                        "Failed with response: " + response.getStatusText());
            }

            DeviceAuthorizationResponse authResponse
                    = (DeviceAuthorizationResponse) JsonUtils.fromJson(
                    response.getBody(), DeviceAuthorizationResponse.class);
            DeviceAuthorization detailsResponse
                    = DeviceAuthorization.from(authResponse);

            return new SuccessResult(detailsResponse);
        });
    }

    /**
     * Any non-200 status is parsed as a JSON token error, so DeviceCodeAuthenticator can read
     * codes such as authorization_pending and slow_down from the ErrorResult.
     */
    public OidcResult pollDeviceToken(
            String clientId,
            String deviceCode,
            String endpoint) {

        return (OidcResult) ThrowingSupplier.runUnchecked(() -> {

            Map params = new HashMap();
            params.put("client_id", clientId);
            params.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            params.put("device_code", deviceCode);

            WebResponse response =
                    WebClient.create().postForm(
                            new URI(endpoint),
                            params)
                            .execute();

            if (response.getStatusCode() == 200) {

                TokenResponse success =
                        (TokenResponse) JsonUtils.fromJson(response.getBody(), TokenResponse.class);

                // All five token fields are copied into a TokenResult, which becomes the success
                // value of the poll.
                TokenResult tokens = new TokenResult();
                tokens.setAccessToken(success.getAccessToken());
                tokens.setRefreshToken(success.getRefreshToken());
                tokens.setIdToken(success.getIdToken());
                tokens.setExpiresIn(success.getExpiresIn());
                tokens.setTokenType(success.getTokenType());

                return new SuccessResult(tokens);

            } else {
                TokenErrorResponse e = (TokenErrorResponse) JsonUtils.fromJson(response.getBody(), TokenErrorResponse.class);
                TokenError failure = TokenError.from(e);
                return new ErrorResult(failure);
            }
        });
    }

    /**
     * Never throws: a non-200 status or any exception becomes a ProviderMetadata with its error
     * set, which callers check before reading URLs.
     */
    public ProviderMetadata fetchDiscovery(String discoveryUrl) {
        try {
            WebResponse discoveryResponse
                    = WebClient
                    .create()
                    .get(new URI(discoveryUrl))
                    .execute();

            if (discoveryResponse.getStatusCode() != 200) {
                return new ProviderMetadata(
                        "Failed with response: "
                                + discoveryResponse.getStatusText());
            }

            DiscoveryDocument discoveryBody
                    = (DiscoveryDocument) JsonUtils.fromJson(
                    discoveryResponse.getBody(), DiscoveryDocument.class);
            ProviderMetadata metadata = new ProviderMetadata();
            metadata.setAuthorizationUrl(discoveryBody.getAuthorizationEndpoint());
            metadata.setDeviceAuthorizationUrl(discoveryBody.getDeviceAuthorizationEndpoint());
            metadata.setTokenUrl(discoveryBody.getTokenEndpoint());
            // These scopes feed buildScopes; an empty value there makes it request openid,
            // offline_access and profile by default.
            metadata.setScopes(discoveryBody.getScopesSupported());

            return metadata;
        } catch (Exception e) {
            return new ProviderMetadata(e.getMessage());
        }
    }

    /**
     * Refresh token grant. A non-200 status returns an error TokenResult with the status text;
     * exceptions propagate wrapped and are caught by
     * OidcAuthenticator.authenticateWithRefreshToken.
     */
    public TokenResult refreshToken(String clientId,
                             String refreshToken,
                             String tokenUrl) {
        return (TokenResult) ThrowingSupplier.runUnchecked(() -> {

            Map params = new HashMap();
            params.put("client_id", clientId);
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", refreshToken);

            WebResponse tokenResponse
                    = WebClient
                    .create()
                    .postForm(
                            new URI(tokenUrl),
                            params)
                    .execute();

            if (tokenResponse.getStatusCode() != 200) {
                // Unlike exchangeAuthCode, the response body here is neither logged nor parsed.
                return new TokenResult(
                        "Failed with response: "
                                + tokenResponse.getStatusText());
            }

            TokenResponse success =
                    (TokenResponse) JsonUtils.fromJson(tokenResponse.getBody(), TokenResponse.class);

            TokenResult tokens = new TokenResult();
            tokens.setAccessToken(success.getAccessToken());
            tokens.setRefreshToken(success.getRefreshToken());
            tokens.setIdToken(success.getIdToken());
            tokens.setExpiresIn(success.getExpiresIn());
            tokens.setTokenType(success.getTokenType());

            return tokens;
        });
    }

    /**
     * Authorization code grant with PKCE, whose posted code_verifier must match the challenge sent
     * when the code was requested. Any exception, from building the URI to parsing, returns an
     * error TokenResult holding the exception message.
     */
    public TokenResult exchangeAuthCode(OidcAuthRequest request) {

        try {

            Map params = new HashMap();
            params.put("client_id", request.getClientId());
            params.put("code", request.getCode());
            params.put("redirect_uri", request.getRedirectUri());
            params.put("grant_type", "authorization_code");
            params.put("code_verifier", request.getCodeVerifier());

            String endpoint = request.getTokenUrl();

            WebResponse tokenResponse
                    = WebClient
                    .create()
                    .postForm(new URI(endpoint), params)
                    .execute();

            if (tokenResponse.getStatusCode() != 200) {
                Logger.error("Failed exchanging Auth code for Token with response: " + tokenResponse.getStatusText());
                Logger.error("Response body: " + tokenResponse.getBody());
                Logger.error("Status code: " + tokenResponse.getStatusCode());

                return new TokenResult(
                        "Failed with response: "
                                + tokenResponse.getStatusText());
            }

            TokenResponse success =
                    (TokenResponse) JsonUtils.fromJson(tokenResponse.getBody(), TokenResponse.class);

            TokenResult tokens = new TokenResult();
            tokens.setAccessToken(success.getAccessToken());
            tokens.setRefreshToken(success.getRefreshToken());
            tokens.setIdToken(success.getIdToken());
            tokens.setExpiresIn(success.getExpiresIn());
            tokens.setTokenType(success.getTokenType());

            return tokens;

        } catch (Exception e) {
            return new TokenResult(e.getMessage());
        }
    }
}
