/*
 * Checks how MongoAgent and its provider settings behave: when the agent counts as configured, how
 * the API key is stored, that chats reach a local ModelStandIn server, and the timeouts of the
 * HTTP client it builds. The ConnectionType set in the shared AppSettings decides which
 * ProviderSettings AgentFactory returns, and MongoAgent reads that same AppSettings. Each test
 * therefore selects a provider before editing its settings. The key store lives under a temporary
 * user.home and is recreated before each test.
 */
package eldanex.gui.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.langchain4j.http.client.HttpMethod;
import dev.langchain4j.http.client.HttpRequest;

import java.nio.file.Path;
import java.time.Duration;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.llm.ModelStandIn;
import t3.eldanex.gui.ai.model.AzureSettings;
import t3.eldanex.gui.ai.model.ChatMessage;
import t3.eldanex.gui.ai.model.ChatRequest;
import t3.eldanex.gui.ai.model.ClaudeSettings;
import t3.eldanex.gui.ai.model.OpenAiSettings;
import t3.eldanex.gui.ai.model.ProviderSettings;
import t3.utils.connman.type.ConnectionType;
import t3.utils.encryption.CryptoEngine;
import t3.utils.security.secret.SecureString;
import t3.utils.settings.AppSettings;

class MongoAgentTest {
    /**
     * A single shared instance, so values set in one test would stay unless openKeyStore resets
     * them.
     */
    private final AppSettings settings = AppSettings.getInstance();

    @BeforeEach
    void openKeyStore(@TempDir Path home) {
        // user.home points at the JUnit temporary folder before the key store is created, so the
        // store is made there.
        System.setProperty("user.home", home.toString());
        // Clearing the active key stops a key from an earlier test from staying in use.
        CryptoEngine.setActiveKey(null);
        CryptoEngine.createDefaultKeyStore();
        // Every provider's key, model, endpoint and temperature are reset, so each test starts
        // unconfigured whatever ran before it.
        for (ConnectionType type : ConnectionType.values()) {
            ProviderSettings provider = settingsOf(type);
            provider.setApiKey(new SecureString());
            provider.setModelName(null);
            provider.setEndpoint(null);
            provider.setTemperature(null);
        }
    }

    /**
     * The type must be set first, because createAgent returns the settings of whichever provider
     * AppSettings currently names.
     */
    private ProviderSettings settingsOf(ConnectionType type) {
        settings.setConnectionType(type);
        return AgentFactory.createAgent(settings);
    }

    @Test
    void theProviderInUseDecidesWhatTheAgentNeedsBeforeItIsConfigured() {
        // Each provider needs something different: OpenAI is configured by a key alone, Claude
        // also needs a model name, and Azure needs a key, a model name and an endpoint.
        ProviderSettings openAi = settingsOf(ConnectionType.OPENAI);
        assertInstanceOf(OpenAiSettings.class, openAi);
        assertFalse(new MongoAgent(settings).isConfigured());
        openAi.setApiKey(new SecureString("key"));
        assertTrue(new MongoAgent(settings).isConfigured());

        ProviderSettings claude = settingsOf(ConnectionType.CLAUDEAI);
        assertInstanceOf(ClaudeSettings.class, claude);
        claude.setApiKey(new SecureString("key"));
        assertFalse(new MongoAgent(settings).isConfigured());
        claude.setModelName("model");
        assertTrue(new MongoAgent(settings).isConfigured());

        ProviderSettings azure = settingsOf(ConnectionType.AZURE);
        assertInstanceOf(AzureSettings.class, azure);
        azure.setApiKey(new SecureString("key"));
        azure.setModelName("deployment");
        assertFalse(new MongoAgent(settings).isConfigured());
        azure.setEndpoint("http://localhost:1/");
        assertTrue(new MongoAgent(settings).isConfigured());
    }

    @Test
    void theApiKeyIsKeptEncryptedAndReadsAsMissingUnderAnotherKey() {
        ProviderSettings openAi = settingsOf(ConnectionType.OPENAI);
        openAi.setApiKey(new SecureString("secret-key"));
        openAi.setTemperature(0.5);
        String stored = settings.getValue("ai.openai.apiKey");
        // The stored value is neither empty nor the plain key, yet getApiKey decrypts it back.
        assertFalse(stored.isEmpty() || stored.contains("secret-key"));
        assertEquals("secret-key", openAi.getApiKey().reveal());
        assertEquals(0.5, openAi.getTemperature());

        SecretKey key = CryptoEngine.currentKey();
        // Under a different active key the stored text no longer decrypts, and the API key reads
        // as absent instead of raising an error. The first key is then made active again.
        CryptoEngine.setActiveKey(new SecretKeySpec(new byte[32], "AES"));
        assertFalse(openAi.getApiKey().isPresent());
        CryptoEngine.setActiveKey(key);
    }

    @Test
    void claudeAndAzureAnswerThroughTheOkHttpClientAtTheConfiguredEndpoint(@TempDir Path dir) throws Exception {
        try (ModelStandIn model = ModelStandIn.start(0)) {
            ProviderSettings claude = settingsOf(ConnectionType.CLAUDEAI);
            claude.setApiKey(new SecureString("key"));
            claude.setModelName("model");
            claude.setEndpoint(model.getBaseUrl());
            MongoAgent agent = new MongoAgent(settings);
            agent.initAssistant();
            // The echoed reply shows that the request reached the server at the configured
            // endpoint.
            assertEquals("You asked: hello", agent.chat(new ChatRequest(null, "hello")));
        }

        // The Azure client sends its key over HTTPS only; the stand-in's certificate is trusted here.
        Path keyStore = dir.resolve("stand-in.p12");
        try (ModelStandIn model = ModelStandIn.startTls(0, keyStore)) {
            // The trust store properties point at the server's certificate store before the agent
            // is built. The finally block clears them so that later code uses the default trust
            // store.
            System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", ModelStandIn.KEY_STORE_PASSWORD);
            ProviderSettings azure = settingsOf(ConnectionType.AZURE);
            azure.setApiKey(new SecureString("key"));
            azure.setModelName("deployment");
            azure.setEndpoint(model.getBaseUrl());
            MongoAgent agent = new MongoAgent(settings);
            agent.initAssistant();
            assertEquals("You asked: what now?",
                    agent.chat(new ChatRequest(new ChatMessage("Answer briefly."), "what now?")));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void theHttpClientAppliesItsTimeoutsAndFailsOnAnErrorStatus() throws Exception {
        // createHttpClientBuilder works without initAssistant, and its defaults are a 10000 ms
        // connect timeout and a 60000 ms read timeout.
        TimeoutHttpClientBuilder builder = new MongoAgent(settings).createHttpClientBuilder();
        OkHttpClient client = ((OkHttpClientAdapter) builder.build()).getOkHttpClient();
        assertEquals(10_000, client.connectTimeoutMillis());
        assertEquals(60_000, client.readTimeoutMillis());
        // A new read timeout shows in the builder and in the next client it builds.
        builder.readTimeout(Duration.ofSeconds(5));
        assertEquals(Duration.ofSeconds(5), builder.readTimeout());
        OkHttpClientAdapter adapter = (OkHttpClientAdapter) builder.build();
        assertEquals(5_000, adapter.getOkHttpClient().readTimeoutMillis());

        try (ModelStandIn model = ModelStandIn.start(0)) {
            HttpRequest request = HttpRequest.builder().method(HttpMethod.POST).url(model.getBaseUrl() + "chat/completions")
                    .body("{\"messages\": []}").build();
            // The server answers this request with status 401, and execute turns that into a
            // RuntimeException whose message starts with the status.
            RuntimeException error = assertThrows(RuntimeException.class, () -> adapter.execute(request));
            assertTrue(error.getMessage().startsWith("HTTP request failed with status code 401"), error.getMessage());
        }
    }
}
