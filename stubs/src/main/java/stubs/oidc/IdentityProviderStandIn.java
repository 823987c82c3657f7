/*
 * Every endpoint runs on the HTTP server's threads and shares the concurrent maps of pending
 * device grants, authorization requests, codes, refresh tokens and access-token expiry times;
 * device grants, requests, codes and refresh tokens leave their maps when used, denied or found
 * expired, while access tokens stay in theirs.
 */
package stubs.oidc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an OpenID Connect identity provider, the sign-in service of MONGODB-OIDC
 * connections. It serves the discovery document, device authorization (RFC 8628) with a page where
 * the user enters the code and allows or denies, an authorization page for the authorization code
 * flow with PKCE (RFC 7636), the token endpoint for the device_code, authorization_code and
 * refresh_token grants, and the userinfo endpoint, which answers for the access tokens (JWTs) it
 * issued until they expire. Any client id is accepted; codes and tokens belong to the client they
 * were given to. Everything is kept in memory; it listens on localhost only.
 *
 * <p>Run: {@code mvn -q -f stubs/pom.xml compile exec:java -Dexec.mainClass=stubs.oidc.IdentityProviderStandIn}
 * (port 9400, or the one given as the first argument; the second sets the access tokens' lifetime
 * in seconds); the issuer is {@code http://localhost:PORT}.
 */
public final class IdentityProviderStandIn {
    public static final int DEFAULT_PORT = 9400;
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    private static final int TOKEN_LIFETIME = 3600;
    private static final int DEVICE_CODE_LIFETIME = 600;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final String issuer;
    private final Map<String, DeviceGrant> deviceGrants = new ConcurrentHashMap<>();
    private final Map<String, AuthRequest> authRequests = new ConcurrentHashMap<>();
    private final Map<String, AuthRequest> authCodes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private volatile int tokenLifetime = TOKEN_LIFETIME;
    private volatile int interval = 5;
    private volatile int minimumInterval = 5;

    private static final class DeviceGrant {
        final String clientId;
        final String userCode;
        final long expires;
        long lastPoll;
        String decision;

        DeviceGrant(String clientId, String userCode) {
            this.clientId = clientId;
            this.userCode = userCode;
            this.expires = System.currentTimeMillis() + DEVICE_CODE_LIFETIME * 1000L;
            this.lastPoll = System.currentTimeMillis();
        }
    }

    private static final class AuthRequest {
        final Map<String, String> params;

        AuthRequest(Map<String, String> params) {
            this.params = params;
        }
    }

    private IdentityProviderStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The issuer is plain http, while OpenID Connect Discovery requires an https issuer, so a
        // client that enforces this refuses it.
        issuer = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext("/device_authorization", this::deviceAuthorization);
        server.createContext("/device", this::devicePage);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/userinfo", this::userinfo);
    }

    /**
     * Starts the stand-in on the port (0 for any free one).
     */
    public static IdentityProviderStandIn start(int port) throws IOException {
        IdentityProviderStandIn standIn = new IdentityProviderStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public String getIssuer() {
        return issuer;
    }

    /**
     * Sets the polling interval that device authorizations announce, and the one the token
     * endpoint enforces with slow_down (a busy provider enforces more than it announces).
     */
    public void setPollInterval(int announced, int enforced) {
        interval = announced;
        minimumInterval = enforced;
    }

    /**
     * Sets how many seconds the access tokens issued from now on are good for.
     */
    public void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        IdentityProviderStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (args.length > 1) {
            standIn.setTokenLifetime(Integer.parseInt(args[1]));
        }
        System.out.println("Identity provider stand-in, issuer " + standIn.getIssuer());
    }

    private void discovery(HttpExchange exchange) throws IOException {
        // Unlike a real provider, the discovery document has no jwks_uri, subject_types_supported
        // or id_token_signing_alg_values_supported, all of which OpenID Connect Discovery marks as
        // required.
        send(exchange, 200, "application/json", "{\"issuer\":\"" + issuer + "\","
                + "\"authorization_endpoint\":\"" + issuer + "/authorize\","
                + "\"device_authorization_endpoint\":\"" + issuer + "/device_authorization\","
                + "\"token_endpoint\":\"" + issuer + "/token\","
                + "\"userinfo_endpoint\":\"" + issuer + "/userinfo\","
                + "\"response_types_supported\":[\"code\"],"
                + "\"grant_types_supported\":[\"authorization_code\",\"refresh_token\",\"" + DEVICE_GRANT + "\"],"
                + "\"code_challenge_methods_supported\":[\"S256\"],"
                + "\"scopes_supported\":[\"openid\",\"offline_access\",\"profile\"]}");
    }

    private void deviceAuthorization(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String clientId = form.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            sendError(exchange, "invalid_client", "client_id is missing");
            return;
        }
        String deviceCode = randomToken(24);
        String userCode = randomUserCode();
        deviceGrants.put(deviceCode, new DeviceGrant(clientId, userCode));
        send(exchange, 200, "application/json", "{\"device_code\":\"" + deviceCode + "\","
                + "\"user_code\":\"" + userCode + "\","
                + "\"verification_uri\":\"" + issuer + "/device\","
                + "\"verification_uri_complete\":\"" + issuer + "/device?user_code=" + userCode + "\","
                + "\"expires_in\":" + DEVICE_CODE_LIFETIME + ",\"interval\":" + interval + "}");
    }

    /**
     * GET shows the form for the user code; POST takes the user's decision on it.
     */
    private void devicePage(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = readForm(exchange);
            String userCode = String.valueOf(form.get("user_code")).trim().toUpperCase(Locale.ROOT);
            DeviceGrant grant = deviceGrants.values().stream()
                    .filter(g -> g.userCode.equals(userCode) && g.decision == null)
                    .findFirst().orElse(null);
            if (grant == null) {
                send(exchange, 404, "text/html", page("Unknown code", "<p>No sign-in waits for this code.</p>"));
                return;
            }
            grant.decision = "allow".equals(form.get("decision")) ? "allow" : "deny";
            send(exchange, 200, "text/html", page("Done", "<p>You " + ("allow".equals(grant.decision) ? "allowed" : "denied")
                    + " the sign-in. You can close this page.</p>"));
            return;
        }
        String userCode = query(exchange).getOrDefault("user_code", "");
        send(exchange, 200, "text/html", page("Device sign-in", "<form method=\"post\" action=\"/device\">"
                + "<p>Code: <input name=\"user_code\" value=\"" + escape(userCode) + "\"></p>"
                + "<button name=\"decision\" value=\"allow\">Allow</button> "
                + "<button name=\"decision\" value=\"deny\">Deny</button></form>"));
    }

    /**
     * GET checks the authorization request and shows the consent page; POST takes the decision and
     * sends the browser back to the client's redirect URI with a code or an error.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = readForm(exchange);
            AuthRequest request = authRequests.remove(String.valueOf(form.get("request_id")));
            if (request == null) {
                send(exchange, 400, "text/html", page("Unknown request", "<p>This sign-in is over.</p>"));
                return;
            }
            Map<String, String> answer = new HashMap<>();
            if ("allow".equals(form.get("decision"))) {
                String code = randomToken(24);
                // Codes here never expire and are only removed when redeemed, whereas RFC 6749
                // requires an authorization code to expire shortly after it is issued.
                authCodes.put(code, request);
                answer.put("code", code);
            } else {
                answer.put("error", "access_denied");
                answer.put("error_description", "The user denied the sign-in");
            }
            if (request.params.get("state") != null) {
                answer.put("state", request.params.get("state"));
            }
            exchange.getResponseHeaders().set("Location", request.params.get("redirect_uri") + "?" + toQuery(answer));
            send(exchange, 303, "text/html", page("Redirecting", ""));
            return;
        }
        Map<String, String> params = query(exchange);
        String redirectUri = params.getOrDefault("redirect_uri", "");
        // Every problem is shown on a page here; RFC 6749 shows only a bad redirect URI or client
        // that way and sends other errors back to the redirect URI as an error parameter.
        String problem = !"code".equals(params.get("response_type")) ? "response_type must be code"
                : params.get("client_id") == null ? "client_id is missing"
                : !redirectUri.startsWith("http://localhost:") && !redirectUri.startsWith("http://127.0.0.1:") ? "redirect_uri must be on localhost"
                : params.get("code_challenge") == null || !"S256".equals(params.get("code_challenge_method")) ? "PKCE with S256 is required"
                : null;
        if (problem != null) {
            send(exchange, 400, "text/html", page("Bad request", "<p>" + escape(problem) + "</p>"));
            return;
        }
        String requestId = randomToken(12);
        authRequests.put(requestId, new AuthRequest(params));
        send(exchange, 200, "text/html", page("Sign in", "<p>" + escape(params.get("client_id"))
                + " asks to sign you in with the scopes " + escape(params.getOrDefault("scope", "")) + ".</p>"
                + "<form method=\"post\" action=\"/authorize\"><input type=\"hidden\" name=\"request_id\" value=\"" + requestId + "\">"
                + "<button name=\"decision\" value=\"allow\">Allow</button> "
                + "<button name=\"decision\" value=\"deny\">Deny</button></form>"));
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String clientId = form.get("client_id");
        String grantType = String.valueOf(form.get("grant_type"));
        if (DEVICE_GRANT.equals(grantType)) {
            DeviceGrant grant = deviceGrants.get(String.valueOf(form.get("device_code")));
            if (grant == null || !grant.clientId.equals(clientId)) {
                sendError(exchange, "invalid_grant", "Unknown device code");
            } else if (System.currentTimeMillis() > grant.expires) {
                deviceGrants.remove(form.get("device_code"));
                sendError(exchange, "expired_token", "The device code has expired");
            } else if ("deny".equals(grant.decision)) {
                deviceGrants.remove(form.get("device_code"));
                sendError(exchange, "access_denied", "The user denied the sign-in");
            } else if ("allow".equals(grant.decision)) {
                deviceGrants.remove(form.get("device_code"));
                sendTokens(exchange, clientId);
            } else {
                long now = System.currentTimeMillis();
                boolean tooSoon = now - grant.lastPoll < minimumInterval * 1000L;
                grant.lastPoll = now;
                sendError(exchange, tooSoon ? "slow_down" : "authorization_pending", tooSoon
                        ? "Polling too fast" : "The user has not answered yet");
            }
        } else if ("authorization_code".equals(grantType)) {
            AuthRequest request = authCodes.remove(String.valueOf(form.get("code")));
            if (request == null || !request.params.get("client_id").equals(clientId)
                    || !request.params.get("redirect_uri").equals(form.get("redirect_uri"))) {
                sendError(exchange, "invalid_grant", "Unknown code, or another client or redirect URI");
            } else if (!request.params.get("code_challenge").equals(challenge(String.valueOf(form.get("code_verifier"))))) {
                sendError(exchange, "invalid_grant", "The code verifier doesn't match the challenge");
            } else {
                sendTokens(exchange, clientId);
            }
        } else if ("refresh_token".equals(grantType)) {
            String owner = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (owner == null || !owner.equals(clientId)) {
                sendError(exchange, "invalid_grant", "Unknown refresh token");
            } else {
                sendTokens(exchange, clientId);
            }
        } else {
            sendError(exchange, "unsupported_grant_type", "Unsupported grant type " + grantType);
        }
    }

    private void sendTokens(HttpExchange exchange, String clientId) throws IOException {
        String refreshToken = randomToken(32);
        refreshTokens.put(refreshToken, clientId);
        int lifetime = tokenLifetime;
        long now = System.currentTimeMillis() / 1000;
        // A nonce in the authorization request is never copied into these claims, whereas OpenID
        // Connect requires the ID token to carry it when the request had one.
        String claims = "{\"iss\":\"" + issuer + "\",\"sub\":\"user\",\"aud\":\"" + json(clientId) + "\",\"iat\":" + now
                + ",\"exp\":" + (now + lifetime);
        String accessToken = jwt(claims + ",\"jti\":\"" + randomToken(16) + "\"}");
        accessTokens.put(accessToken, now + lifetime);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\","
                + "\"token_type\":\"Bearer\",\"expires_in\":" + lifetime + ","
                + "\"refresh_token\":\"" + refreshToken + "\",\"id_token\":\"" + jwt(claims + "}") + "\"}");
    }

    /**
     * An unsigned JWT with the claims.
     */
    private static String jwt(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /**
     * The user's claims, for a bearer access token that this provider issued and that has not
     * expired.
     */
    private void userinfo(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expires = accessTokens.get(authorization.substring(authorization.indexOf(' ') + 1));
        if (!authorization.startsWith("Bearer ") || expires == null || expires < System.currentTimeMillis() / 1000) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        send(exchange, 200, "application/json", "{\"sub\":\"user\"}");
    }

    private static void sendError(HttpExchange exchange, String error, String description) throws IOException {
        send(exchange, 400, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + json(description) + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body style=\"font-family: sans-serif; margin: 3em;\"><h2>" + title + "</h2>" + body + "</body></html>";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String toQuery(Map<String, String> values) {
        StringBuilder query = new StringBuilder();
        values.forEach((key, value) -> query.append(query.length() == 0 ? "" : "&").append(key).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return query.toString();
    }

    private static String challenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String json(String text) {
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String randomToken(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    private static String randomUserCode() {
        String letters = "BCDFGHJKLMNPQRSTVWXZ";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(i == 4 ? "-" : "").append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return code.toString();
    }
}
