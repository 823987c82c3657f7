package t3.utils.connman.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.labels;
import static t3.eldanex.gui.ShellDriver.whenOpen;

import com.mongodb.MongoClientException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoCredential.IdpInfo;
import com.mongodb.MongoCredential.OidcCallback;
import com.mongodb.MongoCredential.OidcCallbackContext;
import com.mongodb.MongoCredential.OidcCallbackResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.server.ReplicaSetMember;
import stubs.oidc.IdentityProviderStandIn;
import t3.common.net.oidc.model.TokenResult;
import t3.common.oidc.AuthCodeAuthenticator;
import t3.common.oidc.OidcCallbackContextWrapper;
import t3.common.oidc.OidcHumanCallback;
import t3.common.oidc.OidcTokenClient;

class OidcSignInTest {
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    private static IdentityProviderStandIn idp;

    @BeforeAll
    static void startIdentityProvider() throws Exception {
        idp = IdentityProviderStandIn.start(0);
    }

    @AfterAll
    static void stopIdentityProvider() {
        idp.stop();
    }

    /**
     * The context the driver hands its human callback: the server's identity provider and, when it
     * wants a refresh, the last refresh token.
     */
    private static OidcCallbackContext context(String refreshToken) {
        IdpInfo idpInfo = new IdpInfo() {
            public String getIssuer() {
                return idp.getIssuer();
            }

            public String getClientId() {
                return "backend";
            }

            public List<String> getRequestScopes() {
                return List.of("mongodb");
            }
        };
        return new OidcCallbackContext() {
            public String getUserName() {
                return null;
            }

            public Duration getTimeout() {
                return Duration.ofMinutes(1);
            }

            public int getVersion() {
                return 1;
            }

            public IdpInfo getIdpInfo() {
                return idpInfo;
            }

            public String getRefreshToken() {
                return refreshToken;
            }
        };
    }

    /**
     * Runs the call on a thread of its own, as the driver does, while the UI thread shows dialogs.
     */
    private static <T> T callFromDriver(Callable<T> call) throws Exception {
        Display display = Display.getDefault();
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(() -> {
            task.run();
            display.wake();
        }).start();
        while (!task.isDone()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return task.get();
    }

    /**
     * Acts as the user: reads the code from the device sign-in dialog, answers on the identity
     * provider's page after the delay, then closes the dialog.
     */
    private static void answerDeviceDialog(String decision, int delay) {
        whenOpen(shell -> shell.getText().equals("Complete authentication in the browser"), shell -> {
            String text = String.join("", labels(shell));
            Matcher code = Pattern.compile("code ([A-Z]{4}-[A-Z]{4})").matcher(text);
            assertTrue(code.find(), text);
            Display.getDefault().timerExec(delay, () -> {
                send(HttpRequest.newBuilder(URI.create(idp.getIssuer() + "/device")),
                        "user_code=" + code.group(1) + "&decision=" + decision);
                shell.close();
            });
        });
    }

    private static HttpResponse<String> send(HttpRequest.Builder request, String form) {
        try {
            return HTTP.send(form == null ? request.build() : request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void oidcConnectionSignsInWithTheDeviceCodeWhenTheRefreshTokenIsRefusedThenRefreshes() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.setAuthMode(AuthMechanism.MONGODB_OIDC);
        config.setReplicaSetMembers(new ReplicaSetMember[] {new ReplicaSetMember("cluster0.example.net", 27017)});
        MongoCredential credential = ConnectionService.createCredential(config);
        assertEquals(List.of("*.example.net"), credential.getMechanismProperty("ALLOWED_HOSTS", null));
        OidcCallback callback = credential.getMechanismProperty(MongoCredential.OIDC_HUMAN_CALLBACK_KEY, null);

        idp.setPollInterval(1, 1);
        answerDeviceDialog("allow", 1500);
        OidcCallbackResult result = callFromDriver(() -> callback.onRequest(context("refused")));
        assertNotNull(result.getAccessToken());

        OidcCallbackResult refreshed = callFromDriver(() -> callback.onRequest(context(result.getRefreshToken())));
        assertNotNull(refreshed.getAccessToken());
        assertNotEquals(result.getAccessToken(), refreshed.getAccessToken());
        assertNotEquals(result.getRefreshToken(), refreshed.getRefreshToken());
    }

    @Test
    void pollsMoreSlowlyOnSlowDownAndFailsWhenTheUserDenies() {
        idp.setPollInterval(0, 1);
        answerDeviceDialog("deny", 1000);
        long start = System.nanoTime();
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> callFromDriver(() -> new OidcHumanCallback().onRequest(context("refused"))));
        assertTrue(failure.getCause() instanceof MongoClientException);
        assertTrue(failure.getCause().getMessage().contains("denied"), failure.getCause().getMessage());
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toSeconds() >= 5);
    }

    /**
     * Signs in with a browser that answers the provider's consent page with the decision.
     */
    private static TokenResult signInInBrowser(String decision, CompletableFuture<HttpResponse<String>> page) throws Exception {
        try (AuthCodeAuthenticator authenticator = new AuthCodeAuthenticator(new OidcTokenClient(), false) {
            @Override
            protected void openBrowser(String url) {
                new Thread(() -> {
                    String consent = send(HttpRequest.newBuilder(URI.create(url)), null).body();
                    Matcher id = Pattern.compile("name=\"request_id\" value=\"([^\"]+)\"").matcher(consent);
                    assertTrue(id.find(), consent);
                    page.complete(send(HttpRequest.newBuilder(URI.create(idp.getIssuer() + "/authorize")),
                            "request_id=" + id.group(1) + "&decision=" + decision));
                }).start();
            }
        }) {
            return authenticator.authenticate(new OidcCallbackContextWrapper(context(null)));
        }
    }

    @Test
    void browserSignInExchangesTheCodeAndShowsTheSuccessPage() throws Exception {
        CompletableFuture<HttpResponse<String>> page = new CompletableFuture<>();
        TokenResult result = signInInBrowser("allow", page);
        assertFalse(result.hasError(), result.getError());
        assertNotNull(result.getAccessToken());
        assertNotNull(result.getRefreshToken());
        assertEquals(3600, result.getExpiresIn());

        HttpResponse<String> shown = page.get(10, TimeUnit.SECONDS);
        assertEquals(200, shown.statusCode());
        assertTrue(shown.body().contains("You are signed in"));
        assertEquals("text/html; charset=UTF-8", shown.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(shown.headers().firstValue("Content-Encoding").isEmpty());
    }

    @Test
    void browserSignInThatTheUserDeniesShowsTheFailurePage() throws Exception {
        CompletableFuture<HttpResponse<String>> page = new CompletableFuture<>();
        TokenResult result = signInInBrowser("deny", page);
        assertEquals("The user denied the sign-in", result.getError());
        HttpResponse<String> shown = page.get(10, TimeUnit.SECONDS);
        assertEquals(500, shown.statusCode());
        assertTrue(shown.body().contains("The sign-in failed"));
    }
}
