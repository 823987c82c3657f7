package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a language-model API: an HTTP server on localhost that speaks the OpenAI chat
 * completions protocol (POST .../chat/completions, also at Azure OpenAI's
 * /openai/deployments/{name}/chat/completions) and Anthropic's messages protocol
 * (POST .../messages). It is no model: when the question names one of the tools that the request
 * offers (every word of the tool's name, e.g. "list collections" for list-collections) it calls
 * that tool, taking a required argument from the word after its name in the question, or the
 * database from the system message's "Database name:'...'"; given a tool's result it answers with
 * that result; otherwise it echoes the question. A request without an API key is refused with 401.
 * The Azure client sends its key over HTTPS only: {@link #startTls} serves HTTPS with a
 * self-signed certificate for localhost (clients trust it through javax.net.ssl.trustStore).
 * Tests start it in-process; {@link #main} runs it on its own.
 */
public final class ModelStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 8600;
    /**
     * The password of the key store that {@link #startTls} makes.
     */
    public static final String KEY_STORE_PASSWORD = "stand-in";
    private static final Pattern DATABASE_NAME = Pattern.compile("Database name:'([^']*)'");

    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;

    private ModelStandIn(HttpServer server) {
        this.server = server;
        server.createContext("/", this::answer);
        server.start();
    }

    /**
     * Starts a server on the given port; 0 picks a free one.
     */
    public static ModelStandIn start(int port) throws IOException {
        return new ModelStandIn(HttpServer.create(new InetSocketAddress("localhost", port), 0));
    }

    /**
     * Starts an HTTPS server with the key store (PKCS12, password {@link #KEY_STORE_PASSWORD}),
     * which keytool makes first when it is missing.
     */
    public static ModelStandIn startTls(int port, Path keyStore) throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(keyStore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "365", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", KEY_STORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new ModelStandIn(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address to give as the base URL of the OpenAI and Anthropic clients and as the endpoint
     * of the Azure client, e.g. http://localhost:8600/v1/.
     */
    public String getBaseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + getPort() + "/v1/";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode request;
        try (InputStream in = exchange.getRequestBody()) {
            request = mapper.readTree(in);
        }
        if (!"POST".equals(exchange.getRequestMethod()) || request == null) {
            send(exchange, 405, error("Only POST with a JSON body is served"));
        } else if (!hasApiKey(exchange)) {
            send(exchange, 401, error("No API key was given"));
        } else if (path.endsWith("/chat/completions")) {
            // A request asking to stream still gets one JSON body here; the real APIs answer it
            // with server-sent events.
            send(exchange, 200, chatCompletion(request));
        } else if (path.endsWith("/messages")) {
            send(exchange, 200, message(request));
        } else {
            send(exchange, 404, error("No such API: " + path));
        }
    }

    private static boolean hasApiKey(HttpExchange exchange) {
        for (String header : List.of("Authorization", "api-key", "x-api-key")) {
            String value = exchange.getRequestHeaders().getFirst(header);
            // Any non-blank key passes here; the real APIs check the key and answer 401 for an
            // unknown one.
            if (value != null && !value.replace("Bearer", "").isBlank()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An OpenAI chat completion for the request.
     */
    private ObjectNode chatCompletion(JsonNode request) {
        String system = "";
        String question = "";
        String toolResult = null;
        String toolName = null;
        Map<String, String> calledTools = new LinkedHashMap<>();
        for (JsonNode message : request.path("messages")) {
            String role = message.path("role").asText();
            toolResult = null;
            if ("system".equals(role)) {
                system = text(message.path("content"));
            } else if ("user".equals(role)) {
                question = text(message.path("content"));
            } else if ("assistant".equals(role)) {
                for (JsonNode call : message.path("tool_calls")) {
                    calledTools.put(call.path("id").asText(), call.path("function").path("name").asText());
                }
            } else if ("tool".equals(role)) {
                toolResult = text(message.path("content"));
                toolName = calledTools.get(message.path("tool_call_id").asText());
            }
        }
        Map<String, JsonNode> tools = new LinkedHashMap<>();
        for (JsonNode tool : request.path("tools")) {
            tools.put(tool.path("function").path("name").asText(), tool.path("function").path("parameters"));
        }

        ObjectNode message = mapper.createObjectNode().put("role", "assistant");
        Reply reply = reply(system, question, toolName, toolResult, tools);
        if (reply.tool != null) {
            message.putNull("content");
            ObjectNode call = message.putArray("tool_calls").addObject();
            call.put("id", "call_" + ids.incrementAndGet()).put("type", "function");
            call.putObject("function").put("name", reply.tool).put("arguments", reply.arguments.toString());
        } else {
            message.put("content", reply.text);
        }
        ObjectNode response = mapper.createObjectNode();
        response.put("id", "chatcmpl-" + ids.incrementAndGet())
                .put("object", "chat.completion")
                .put("created", System.currentTimeMillis() / 1000)
                .put("model", request.path("model").asText("stand-in"));
        ObjectNode choice = response.putArray("choices").addObject();
        // Always one choice here, whatever n asks for; OpenAI returns n choices.
        choice.put("index", 0).set("message", message);
        choice.put("finish_reason", reply.tool != null ? "tool_calls" : "stop");
        // Tokens are estimated as a quarter of the JSON length; the real APIs count them with
        // their tokenizer, so usage figures differ.
        int promptTokens = request.toString().length() / 4;
        int completionTokens = message.toString().length() / 4;
        response.putObject("usage")
                .put("prompt_tokens", promptTokens)
                .put("completion_tokens", completionTokens)
                .put("total_tokens", promptTokens + completionTokens);
        return response;
    }

    /**
     * An Anthropic message for the request.
     */
    private ObjectNode message(JsonNode request) {
        String system = text(request.path("system"));
        String question = "";
        String toolResult = null;
        String toolName = null;
        Map<String, String> calledTools = new LinkedHashMap<>();
        for (JsonNode message : request.path("messages")) {
            toolResult = null;
            JsonNode content = message.path("content");
            if (content.isTextual()) {
                question = content.asText();
                continue;
            }
            for (JsonNode block : content) {
                String type = block.path("type").asText();
                if ("text".equals(type) && "user".equals(message.path("role").asText())) {
                    question = block.path("text").asText();
                } else if ("tool_use".equals(type)) {
                    calledTools.put(block.path("id").asText(), block.path("name").asText());
                } else if ("tool_result".equals(type)) {
                    toolResult = text(block.path("content"));
                    toolName = calledTools.get(block.path("tool_use_id").asText());
                }
            }
        }
        Map<String, JsonNode> tools = new LinkedHashMap<>();
        for (JsonNode tool : request.path("tools")) {
            tools.put(tool.path("name").asText(), tool.path("input_schema"));
        }

        Reply reply = reply(system, question, toolName, toolResult, tools);
        ObjectNode response = mapper.createObjectNode();
        response.put("id", "msg_" + ids.incrementAndGet())
                .put("type", "message")
                .put("role", "assistant")
                .put("model", request.path("model").asText("stand-in"));
        ObjectNode block = response.putArray("content").addObject();
        if (reply.tool != null) {
            block.put("type", "tool_use").put("id", "toolu_" + ids.incrementAndGet()).put("name", reply.tool)
                    .set("input", reply.arguments);
        } else {
            block.put("type", "text").put("text", reply.text);
        }
        response.put("stop_reason", reply.tool != null ? "tool_use" : "end_turn");
        response.putObject("usage")
                .put("input_tokens", request.toString().length() / 4)
                .put("output_tokens", block.toString().length() / 4);
        return response;
    }

    /**
     * The answer to the conversation: the tool result when one came last, else a call of the tool
     * that the question names, else the question echoed.
     */
    private Reply reply(String system, String question, String toolName, String toolResult, Map<String, JsonNode> tools) {
        if (toolResult != null) {
            return new Reply(toolName + " returned: " + toolResult);
        }
        String lower = question.toLowerCase();
        String best = null;
        int bestWords = 0;
        for (String name : tools.keySet()) {
            String[] words = name.toLowerCase().split("[-_]");
            boolean named = true;
            for (String word : words) {
                named &= lower.contains(word);
            }
            if (named && words.length > bestWords) {
                best = name;
                bestWords = words.length;
            }
        }
        if (best != null) {
            ObjectNode arguments = arguments(tools.get(best), system, question);
            if (arguments != null) {
                return new Reply(best, arguments);
            }
        }
        return new Reply("You asked: " + question);
    }

    /**
     * The required arguments of the tool, or null when one can't be found.
     */
    private ObjectNode arguments(JsonNode schema, String system, String question) {
        ObjectNode arguments = mapper.createObjectNode();
        for (JsonNode required : schema.path("required")) {
            String name = required.asText();
            Matcher named = Pattern.compile("\\b" + Pattern.quote(name) + "\\s+\"?([\\w.$-]+)").matcher(question);
            Matcher database = DATABASE_NAME.matcher(system);
            if (named.find()) {
                arguments.put(name, named.group(1));
            } else if ("database".equals(name) && database.find() && !database.group(1).isEmpty()) {
                arguments.put(name, database.group(1));
            } else {
                return null;
            }
        }
        return arguments;
    }

    /**
     * The text of message content: a string, or the text of its parts.
     */
    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        List<String> parts = new ArrayList<>();
        for (JsonNode part : content) {
            parts.add(part.isTextual() ? part.asText() : part.path("text").asText());
        }
        return String.join("\n", parts);
    }

    private ObjectNode error(String message) {
        ObjectNode error = mapper.createObjectNode();
        error.putObject("error").put("message", message).put("type", "invalid_request_error");
        return error;
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs until stopped; the port is the first argument, 8600 by default. With a key store file
     * as the second argument it serves HTTPS.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ModelStandIn standIn = args.length > 1 ? startTls(port, Paths.get(args[1])) : start(port);
        System.out.println("Language-model stand-in listening on " + standIn.getBaseUrl());
        Thread.currentThread().join();
    }

    private static final class Reply {
        final String text;
        final String tool;
        final ObjectNode arguments;

        Reply(String text) {
            this(text, null, null);
        }

        Reply(String tool, ObjectNode arguments) {
            this(null, tool, arguments);
        }

        private Reply(String text, String tool, ObjectNode arguments) {
            this.text = text;
            this.tool = tool;
            this.arguments = arguments;
        }
    }
}
