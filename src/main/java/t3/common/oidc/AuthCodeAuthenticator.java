/*
 * Runs a browser sign-in. authenticate reads the discovery document, makes a PKCE verifier and
 * state, starts a local Jetty server, opens the browser on the authorization URL and blocks on a
 * future. The redirect handler exchanges the code through the token client, stores the outcome in
 * answer and redirects the browser to a success or failure page. Only once that page has been
 * written does finish complete the future. The future completes only once, so each instance serves
 * one sign-in, and close stops the server afterwards.
 */
package t3.common.oidc;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.common.io.Resources;
import com.mongodb.MongoCredential.IdpInfo;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.common.net.oidc.model.ProviderMetadata;
import t3.common.net.oidc.model.TokenResult;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.FutureUtils;

/**
 * OAuth 2.0 authorization code flow with PKCE (RFC 7636) in the user's browser. A local server on
 * {@link OidcConstants#LOCALHOST_URL} takes the provider's redirect, exchanges the code for tokens
 * and shows the success or failure page. Closing stops the server.
 */
public class AuthCodeAuthenticator extends OidcAuthenticatorBase implements AutoCloseable {
    /**
     * One shared SecureRandom supplies the bytes of both the verifier and the state.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final OidcTokenClient tokenClient;
    private final boolean retry;
    /**
     * Completed by finish on a server thread and awaited by authenticate on the caller's thread.
     */
    private final CompletableFuture<TokenResult> result = new CompletableFuture<>();
    /**
     * Volatile because the redirect request writes it and the page request that follows reads it,
     * possibly on another server thread.
     */
    private volatile TokenResult answer;
    /**
     * Null until authenticate reaches startServer; close stops it.
     */
    private Server server;

    /**
     * @param retry whether an earlier sign-in gave a token the server refused; the provider is
     *              then asked to sign the user in again rather than reuse its session
     */
    public AuthCodeAuthenticator(OidcTokenClient tokenClient, boolean retry) {
        this.tokenClient = tokenClient;
        this.retry = retry;
    }

    /**
     * Opens the browser on the provider's sign-in page and waits, up to the context's timeout, for
     * its redirect.
     */
    public TokenResult authenticate(OidcCallbackContextWrapper context) throws Exception {
        IdpInfo idpInfo = context.getIdpInfo();
        // A discovery failure is returned as an error result before any server is started or
        // browser opened.
        ProviderMetadata discovery = tokenClient.fetchDiscovery(IssuerUrls.toDiscoveryUrl(idpInfo.getIssuer()));
        if (discovery.getError() != null) {
            return new TokenResult(discovery.getError());
        }

        OidcEndpoints endpoints = OidcEndpoints.empty()
                .withClientId(idpInfo.getClientId())
                .withAuthUrl(discovery.getAuthorizationUrl())
                .withTokenUrl(discovery.getTokenUrl())
                .withScope(buildScopes(idpInfo.getRequestScopes(), discovery));

        OidcAuthRequest request = new OidcAuthRequest();
        request.setClientId(endpoints.getClientId());
        request.setRedirectUri(OidcConstants.REDIRECT_BASE_URL + OidcConstants.REDIRECT_PATH);
        request.setTokenUrl(endpoints.getTokenUrl());
        // 32 random bytes give a 43-character base64url verifier, the shortest length RFC 7636
        // allows. The 16 bytes of the state give 22 characters.
        request.setCodeVerifier(randomToken(32));
        request.setState(randomToken(16));

        // The server must be listening before the browser is sent to the provider, or an early
        // redirect would find no one on the port.
        startServer(request);
        openBrowser(buildAuthorizationUrl(endpoints, request));

        Duration timeout = context.getTimeout();
        try {
            // A null timeout waits without limit. Otherwise the timeout becomes an error result,
            // and the server keeps running until close.
            return timeout == null ? result.get() : result.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            return new TokenResult("No sign-in came back from the browser in time");
        }
    }

    private String buildAuthorizationUrl(OidcEndpoints endpoints, OidcAuthRequest request) throws Exception {
        // S256 challenge: the SHA-256 of the verifier's UTF-8 bytes, base64url without padding.
        // Only the challenge goes into the URL, and the verifier stays in the request.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.getCodeVerifier().getBytes(UTF_8));
        // LinkedHashMap keeps the parameters in insertion order in the query.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("response_type", "code");
        params.put("client_id", endpoints.getClientId());
        params.put("redirect_uri", request.getRedirectUri());
        params.put("scope", endpoints.getScope());
        params.put("state", request.getState());
        params.put("code_challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
        params.put("code_challenge_method", "S256");
        if (retry) {
            params.put("prompt", "login");
        }
        // Only values are encoded, since the keys are fixed ASCII names.
        String query = params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8))
                .collect(Collectors.joining("&"));
        // An authorization URL that already has a query gets the parameters appended with &. For
        // example, .../auth?tenant=x becomes .../auth?tenant=x&response_type=code&...
        return endpoints.getAuthUrl() + (endpoints.getAuthUrl().contains("?") ? "&" : "?") + query;
    }

    /**
     * Opens the system's browser; where there is none, the address is shown to the user.
     */
    protected void openBrowser(String url) {
        Logger.info("OIDC sign-in at " + url);
        // The launch runs asynchronously, so authenticate goes straight on to wait on the future.
        FutureUtils.runAsync(() -> {
            if (!Program.launch(url)) {
                MessageDialogs.showInfo(Display.getDefault().getActiveShell(), "Sign in",
                        "Open this address in a browser to sign in:\n\n" + url.replace("&", "&&"));
            }
        });
    }

    private void startServer(OidcAuthRequest request) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to localhost only, on a fixed port. If the port is taken, server.start throws and
        // authenticate fails before the browser opens.
        connector.setHost("localhost");
        connector.setPort(OidcConstants.DEFAULT_PORT);
        server.addConnector(connector);
        server.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request req, Response resp, Callback callback) throws Exception {
                String path = Request.getPathInContext(req);
                // The sign-in ends once the browser has its page, as closing stops the server.
                if (OidcConstants.REDIRECT_PATH.equals(path)) {
                    // The token exchange runs inside the request handler, so the browser gets its
                    // redirect only after the exchange ends.
                    TokenResult tokens = onRedirect(request, Request.extractQueryParameters(req));
                    // Set before the redirect is written, so the success or failure request that
                    // follows finds it.
                    answer = tokens;
                    OidcResponseWriter.writeRedirect(resp, callback, OidcConstants.LOCALHOST_URL
                            + (tokens.hasError() ? OidcConstants.FAILURE_PATH : OidcConstants.SUCCESS_PATH));
                } else if (OidcConstants.SUCCESS_PATH.equals(path)) {
                    // finish is tied to this page's callback, so the future completes only after
                    // the page write has run.
                    OidcResponseWriter.writeSuccess(resp, Callback.from(callback, AuthCodeAuthenticator.this::finish),
                            readPage(OidcConstants.SUCCESS_PAGE));
                } else if (OidcConstants.FAILURE_PATH.equals(path)) {
                    OidcResponseWriter.writeError(resp, Callback.from(callback, AuthCodeAuthenticator.this::finish),
                            readPage(OidcConstants.FAILURE_PAGE));
                } else {
                    // Any other path gets a 404 and leaves the result untouched.
                    Response.writeError(req, resp, callback, HttpStatus.NOT_FOUND_404);
                }
                // Returning true marks every request as handled here, the 404 included.
                return true;
            }
        });
        server.start();
    }

    private void finish() {
        // A success or failure page opened before any redirect finds answer null and completes
        // nothing.
        if (answer != null) {
            result.complete(answer);
        }
    }

    private TokenResult onRedirect(OidcAuthRequest request, Fields params) {
        // A provider error is checked first. Its description is preferred over the bare code, so
        // error=access_denied with no description gives "access_denied".
        if (params.getValue("error") != null) {
            String description = params.getValue("error_description");
            return new TokenResult(description != null ? description : params.getValue("error"));
        }
        // The state must match exactly and a code must be present. A missing or different state
        // gives an error result, and no exchange happens.
        if (!request.getState().equals(params.getValue("state")) || params.getValue("code") == null) {
            return new TokenResult("The sign-in answer doesn't belong to this request");
        }
        request.setCode(params.getValue("code"));
        return tokenClient.exchangeAuthCode(request);
    }

    private static String readPage(String page) throws Exception {
        // The page is read from the classpath on every request; a missing resource throws inside
        // the handler.
        return Resources.toString(Resources.getResource(page), UTF_8);
    }

    private static String randomToken(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    @Override
    public void close() throws Exception {
        // Does nothing when no server was started, for example after a discovery error.
        if (server != null) {
            server.stop();
        }
    }
}
