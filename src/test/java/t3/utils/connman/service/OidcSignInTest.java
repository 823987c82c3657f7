package t3.utils.connman.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t3.eldanex.gui.ShellDriver.labels;
import static t3.eldanex.gui.ShellDriver.whenOpen;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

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

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.utils.connman.ActiveConnection;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.server.ReplicaSetMember;
import stubs.mongo.MongoStandIn;
import stubs.oidc.IdentityProviderStandIn;

/**
 * MONGODB-OIDC sign-in from the connect, through the driver, to the identity provider's browser and
 * device-code flows, with the MongoDB stand-in naming the provider and checking its tokens.
 */
class OidcSignInTest {
    /**
     * Redirects are followed, so each response handed on is the page at the end of any redirect
     * chain, not an intermediate 3xx.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    /**
     * Not final because the test stops this provider and replaces it with a new one on the same
     * port.
     */
    private static IdentityProviderStandIn idp;
    private static MongoStandIn server;

    @BeforeAll
    static void startServers() throws Exception {
        // The port this gets is read back later from the issuer address, so the restarted provider
        // can take the same one.
        idp = IdentityProviderStandIn.start(0);
        // The server is given the provider's issuer so that it can name it to the driver when the
        // driver signs in.
        server = MongoStandIn.start(0, idp.getIssuer(), "backend");
    }

    @AfterAll
    static void stopServers() {
        server.close();
        idp.stop();
    }

    /**
     * Runs the call on a thread of its own, as the driver does, while the UI thread shows dialogs.
     */
    private static <T> T callFromDriver(Callable<T> call) throws Exception {
        // This must run on the UI thread, because the loop below calls readAndDispatch on this
        // display.
        Display display = Display.getDefault();
        FutureTask<T> task = new FutureTask<>(call);
        // The worker wakes the display after the call ends, so a loop that is asleep wakes up and
        // sees isDone instead of waiting for the next event.
        new Thread(() -> {
            task.run();
            display.wake();
        }).start();
        // Pumping events while the call runs lets the sign-in dialogs open and their whenOpen
        // handlers run; without it the call would wait on a dialog that never shows.
        while (!task.isDone()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // If the call threw, get rethrows it wrapped in an ExecutionException, which is what the
        // tests assert on.
        return task.get();
    }

    /**
     * Acts as the user: reads the code from the device sign-in dialog, answers on the identity
     * provider's page after the delay, then closes the dialog.
     */
    private static void answerDeviceDialog(String decision, int delay) {
        // The user code is taken from the dialog's joined label text as four capitals, a dash and
        // four capitals, for example ABCD-EFGH.
        whenOpen(shell -> shell.getText().equals("Complete authentication in the browser"), shell -> {
            String text = String.join("", labels(shell));
            Matcher code = Pattern.compile("code ([A-Z]{4}-[A-Z]{4})").matcher(text);
            assertTrue(code.find(), text);
            // The answer is posted after delay milliseconds on the UI thread, so the program keeps
            // polling the provider during that time. The dialog is then closed.
            Display.getDefault().timerExec(delay, () -> {
                send(HttpRequest.newBuilder(URI.create(idp.getIssuer() + "/device")),
                        "user_code=" + code.group(1) + "&decision=" + decision);
                shell.close();
            });
        });
    }

    /**
     * Acts as the user of a machine without a browser: opens the address that the program shows,
     * answers the provider's consent page with the decision and hands on the page the program
     * shows at the end.
     */
    private static void answerInBrowser(String decision, CompletableFuture<HttpResponse<String>> page) {
        whenOpen(shell -> shell.getText().equals("Sign in"), shell -> {
            // SWT label text doubles an "&" to show it literally, so "&&" is turned back into "&"
            // before the address is taken, up to the first whitespace.
            Matcher url = Pattern.compile("http\\S+").matcher(String.join("", labels(shell)).replace("&&", "&"));
            assertTrue(url.find());
            // The HTTP exchange runs off the UI thread, so the dialog closes at once and the loop
            // in callFromDriver keeps running; the final page arrives through the future.
            new Thread(() -> {
                String consent = send(HttpRequest.newBuilder(URI.create(url.group())), null).body();
                // The consent page carries a hidden request_id, and that id is posted back with
                // the decision to /authorize.
                Matcher id = Pattern.compile("name=\"request_id\" value=\"([^\"]+)\"").matcher(consent);
                assertTrue(id.find(), consent);
                page.complete(send(HttpRequest.newBuilder(URI.create(idp.getIssuer() + "/authorize")),
                        "request_id=" + id.group(1) + "&decision=" + decision));
            }).start();
            shell.close();
        });
    }

    /**
     * A null form sends a GET; otherwise the form is POSTed url-encoded. Checked exceptions become
     * IllegalStateException so that this can be called inside lambdas.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request, String form) {
        try {
            return HTTP.send(form == null ? request.build() : request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void connectSignsInInTheBrowserAndAfterTheTokenExpiresWithTheDeviceCode() throws Exception {
        // Seeding shop.orders makes shop the only database the connection lists later.
        try (MongoClient client = MongoClients.create(server.getUri())) {
            client.getDatabase("shop").getCollection("orders").insertOne(new Document("qty", 1));
        }
        ConnectionConfig config = new ConnectionConfig();
        config.setName("OIDC");
        config.setAuthMode(AuthMechanism.MONGODB_OIDC);
        config.setReplicaSetMembers(new ReplicaSetMember[] {new ReplicaSetMember("127.0.0.1", server.getPort())});
        ConnectionService service = ConnectionService.create();

        CompletableFuture<HttpResponse<String>> page = new CompletableFuture<>();
        answerInBrowser("deny", page);
        // The handler is registered before connect. A denial fails the connect, and the provider
        // then answers the browser with a 500 error page.
        ExecutionException denied = assertThrows(ExecutionException.class, () -> callFromDriver(() -> service.connect(config, null, null)));
        assertTrue(denied.getCause().getMessage().endsWith("OIDC sign-in failed: The user denied the sign-in"), denied.getCause().getMessage());
        assertEquals(500, page.get(10, TimeUnit.SECONDS).statusCode());
        assertTrue(page.get().body().contains("The sign-in failed"));

        // A one-second lifetime makes the token expire during the 2.1 second sleep below.
        idp.setTokenLifetime(1);
        CompletableFuture<HttpResponse<String>> signedIn = new CompletableFuture<>();
        answerInBrowser("allow", signedIn);
        ActiveConnection connection = callFromDriver(() -> service.connect(config, null, null));
        // The allowed sign-in yields a connection whose database list is exactly shop.
        assertEquals(List.of("shop"), List.copyOf(connection.getDatabases().keySet()));
        HttpResponse<String> shown = signedIn.get(10, TimeUnit.SECONDS);
        assertEquals(200, shown.statusCode());
        assertTrue(shown.body().contains("You are signed in"));
        // The final page is served as UTF-8 HTML with no content encoding.
        assertEquals("text/html; charset=UTF-8", shown.headers().firstValue("Content-Type").orElseThrow());
        assertTrue(shown.headers().firstValue("Content-Encoding").isEmpty());

        // The token expires and the restarted provider has forgotten the refresh token: the server
        // asks for a new sign-in, which takes the device code, polled more slowly on slow_down.
        Thread.sleep(2100);
        idp.stop();
        // The new provider takes the port of the old issuer, so the issuer address that the server
        // names stays the same.
        idp = IdentityProviderStandIn.start(URI.create(idp.getIssuer()).getPort());
        idp.setPollInterval(0, 1);
        answerDeviceDialog("deny", 1000);
        long start = System.nanoTime();
        ExecutionException refused = assertThrows(ExecutionException.class, () -> callFromDriver(() -> service.refresh(connection, true)));
        assertTrue(ExceptionUtils.getRootCauseMessage(refused).contains("denied"), ExceptionUtils.getRootCauseMessage(refused));
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toSeconds() >= 5);

        // With these poll settings and the allow sent after 1.5 seconds, the refresh returns true
        // and the connection still lists shop.
        idp.setPollInterval(1, 1);
        answerDeviceDialog("allow", 1500);
        assertTrue(callFromDriver(() -> service.refresh(connection, true)));
        assertEquals(List.of("shop"), List.copyOf(connection.getDatabases().keySet()));
        service.close(connection);
    }
}
