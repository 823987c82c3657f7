/*
 * Runs a MongoDB assistant over one of three chat providers, chosen once from application settings
 * at construction. configure records the database name and, when the environment yields a
 * connection string, builds an MCP tool provider over the shared client for that string.
 * initAssistant builds the chat model on a proxy- and SSL-aware OkHttp client and wires it with a
 * 10-message filtered memory and the delegating tool provider. chat then points the delegate at
 * the current tools, sets the system prompt and asks. initAssistant must run before chat, or
 * assistant is null.
 */
package eldanex.gui.agent;

import com.azure.core.http.ProxyOptions;

import dev.langchain4j.mcp.McpToolProvider;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.anthropic.AnthropicChatModel;
import dev.langchain4j.model.azure.AzureOpenAiChatModel;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.tool.ToolProvider;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.network.proxy.ProxySettings;
import t3.eldanex.gui.ai.ConnectionStrings;
import t3.eldanex.gui.ai.NetworkHelper;
import t3.eldanex.gui.ai.model.AzureSettings;
import t3.eldanex.gui.ai.model.ChatRequest;
import t3.eldanex.gui.ai.model.OpenAiSettings;
import t3.eldanex.gui.ai.model.ProviderSettings;
import app.utils.connman.ConnectionEnvironment;
import t3.utils.settings.AppSettings;

/**
 * AI Agent for MongoDB.
 */
public class MongoAgent implements Agent {

    /**
     * Picked once by AgentFactory, so a provider change in settings needs a new MongoAgent.
     */
    private final ProviderSettings settings;
    /**
     * The same instance is handed to AiServices for the agent's lifetime; only its delegate
     * changes, which lets chat swap tools without rebuilding the assistant.
     */
    private final DelegatingToolProvider delegatingTools;

    private String databaseName;
    private ToolProvider mcpToolProvider;
    private Assistant assistant;
    /**
     * Read by the system message provider on each ask, so the value chat sets just before asking
     * is the one sent.
     */
    private String systemPrompt;

    public MongoAgent(AppSettings settings) {
        this.settings = AgentFactory.createAgent(settings);
        delegatingTools = new DelegatingToolProvider();
    }

    @Override
    public boolean isConfigured() {
        return isUsable(settings);
    }

    @Override
    public void configure(ConnectionEnvironment environment, String databaseName) {
        // A blank connection string clears any earlier MCP tool provider, so a reconfigure
        // never keeps tools from the previous environment.
        String connectionString = ConnectionStrings.getConnectionString(environment);
        // The database name is stored even when no connection string exists; a null name shows up
        // as 'null' in the prompt.
        this.databaseName = databaseName;

        // Create the MCP tool provider only when a connection string exists
        if (StringUtils.isNotBlank(connectionString)) {
            // The registry returns the existing client for a connection string already seen, so
            // reconfiguring with the same environment reuses its server process.
            McpClient mcpClient = McpClientRegistry.createDefault(connectionString);
            this.mcpToolProvider = McpToolProvider.builder()
                    .mcpClients(List.of(mcpClient))
                    .build();
        } else {
            this.mcpToolProvider = null;
        }
    }

    /**
     * Overridable hook so a subclass can supply different proxy settings.
     */
    protected ProxySettings createSettings() {
        return new ProxySettings();
    }

    protected TimeoutHttpClientBuilder createHttpClientBuilder() {
        final ProxySettings ps = createSettings();
        final ProxyOptions proxyOptions = ps.getProxyOptions();

        final TrustManagerFactory tmf;
        final SSLContext sslContext;

        try {
            tmf = NetworkHelper.createTrustManagerFactory();
            sslContext = NetworkHelper.createSslContext(tmf);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize SSL", e);
        }

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // With no SSL context, the OkHttp builder keeps its default socket factory and trust
        // manager.
        if (sslContext != null) {
            // Takes the first trust manager from the factory and casts it, so that entry must be
            // an X509TrustManager.
            final X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }

        // A proxy is set only when options and an address exist; an authenticator is added only
        // when NetworkHelper returns one.
        if (proxyOptions != null && proxyOptions.getAddress() != null) {
            final InetSocketAddress address = proxyOptions.getAddress();
            final Proxy.Type type = proxyOptions.getType().toProxyType();
            final Proxy proxy = new Proxy(type, new InetSocketAddress(address.getHostName(), address.getPort()));

            builder.proxy(proxy);

            NetworkHelper.getProxyAuthenticator(proxyOptions).ifPresent(builder::proxyAuthenticator);
        }

        // The wrapper applies 10-second connect and 60-second read timeouts to this builder at
        // once.
        return new TimeoutHttpClientBuilder(builder);
    }

    /**
     * Initialize the assistant.
     * Configures the chat model, memory, and AI service using the current settings.
     * Must be called after the API key is properly configured.
     */
    @Override
    public void initAssistant() {
        ChatModel chatModel;
        try {
            // Any failure, such as a missing API key, is logged and the method returns without
            // replacing assistant. An earlier assistant, or none, stays in place.
            chatModel = createChatModel(createListener());
        } catch (Exception ex) {
            Logger.error(ex, "Failed to build a chat model");
            return;
        }
        // MessageWindowChatMemory keeps the latest 10 messages.
        final MessageWindowChatMemory baseMemory = MessageWindowChatMemory.withMaxMessages(10);

        // Wrap the memory with the FilteredChatMemory decorator.
        final FilteredChatMemory filteredMemory = new FilteredChatMemory(baseMemory);

        // Each call builds a fresh memory, so reinitialising drops the earlier conversation.
        assistant = AiServices.builder(Assistant.class)
                .chatModel(chatModel)
                .systemMessageProvider(memoryId -> systemPrompt)
                .toolProvider(delegatingTools)
                .chatMemory(filteredMemory)
                .build();
    }

    @Override
    public String chat(ChatRequest request) {
        // The system-only branch is currently never taken
        if (false) {
            FilteredChatMemory.enableSystemOnly();
            delegatingTools.setProvider(null);
        } else {
            // Always takes this branch: system-only trimming is switched off for all memories and
            // the current MCP tools, possibly null, are installed.
            FilteredChatMemory.disableSystemOnly();
            delegatingTools.setProvider(mcpToolProvider);
        }
        if (request.getSystemMessage() != null) {
            // A request's own system message replaces the default prompt entirely.
            systemPrompt = request.getSystemMessage().getText();
        }else {
            // Default system message
            systemPrompt = "You are an expert-level MongoDB agent. Your purpose is to help users with MongoDB-related questions by using the tools to query databases and provide accurate information. ***CRITICAL INSTRUCTION: You MUST review the entire conversation history to correctly interpret follow-up questions or ambiguous requests. Always leverage the context to maintain conversational coherence.*****FINAL REQUIRED SUMMARY:** After providing the main answer, you **MUST** conclude your response with a separate, clear summary of the tools used. This summary must explicitly state the name of the tool(s) and the exact parameters applied to each tool call.";
        }
        // Appended on every call after the prompt is reset, so it appears once. For example,
        // "sales" adds the text "\n Database name:'sales'\n".
        systemPrompt += "\n Database name:'"+ databaseName + "'\n";
        // Call AI service (tool provider passed at construction)
        return assistant.ask(request.getUserMessage());
    }


    private ChatModel createChatModel(ChatModelListener listener) {
        // fetch key from settings
        final String[] ref = new String[]{null};
        // readChars hands the characters to the callback, which copies them into a String held in
        // the one-slot array.
        settings.getApiKey().readChars(c -> ref[0] = new String(c));   // char[] -> String
        String apiKey = ref[0];

        // Thrown for every provider despite the message; initAssistant catches it.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalStateException("API key is not set. OpenAI model is unavailable.");
        }

        final String modelName = settings.getModelName();
        final Double temperature = settings.getTemperature();
        final List<ChatModelListener> listeners = List.of(listener);
        final TimeoutHttpClientBuilder httpClientBuilder = createHttpClientBuilder();

        // OpenAI settings use the endpoint as base URL and share the timeout-aware builder
        // directly.
        if (settings instanceof OpenAiSettings) {

            return OpenAiChatModel.builder()
                    .baseUrl(settings.getEndpoint())
                    .apiKey(apiKey)
                    .modelName(modelName)
                    .temperature(temperature)
                    .listeners(listeners)
                    .httpClientBuilder(httpClientBuilder)
                    .build();
        }
        else if (settings instanceof AzureSettings) {

            // Get the fully configured OkHttpClientAdapter from the builder.
            OkHttpClientAdapter adapter = (OkHttpClientAdapter) httpClientBuilder.build();

            // The Azure builder takes an Azure HttpClientProvider, so the builder is built into
            // the adapter and its configured OkHttpClient is reused through OkHttpClientProvider.
            return AzureOpenAiChatModel.builder()
                    .endpoint(settings.getEndpoint())
                    .apiKey(apiKey)
                    .deploymentName(modelName)
                    .temperature(temperature)
                    .listeners(listeners)
                    // Wrap the adapter's client in a provider for the Azure model builder.
                    .httpClientProvider(new OkHttpClientProvider(adapter))
                    .build();
        }
        else {
            // Any settings that are neither OpenAI nor Azure, including Claude from the factory,
            // reach the Anthropic model.
            return AnthropicChatModel.builder()
                    .baseUrl(settings.getEndpoint())
                    .apiKey(apiKey)
                    .modelName(modelName)
                    .temperature(temperature)
                    .httpClientBuilder(httpClientBuilder)
                    .listeners(listeners)
                    .build();
        }       

    }

    /**
     * A new logging listener is created for each chat model built.
     */
    private ChatModelListener createListener() {
        return new LoggingChatListener(this);
    }
    


}
