/*
 * Runs one HTTP context whose handler routes each request by method plus the first and third path
 * segments, under a lock on the instance, so the in-memory maps and the event list are only
 * touched by one request at a time. An Answer thrown anywhere becomes its status with an error
 * body, and other runtime failures become 400. Every call except the two account calls first
 * resolves the caller from the "as" parameter and then drops quick shares older than the lifetime,
 * recording an EXPIRED event for each. Events get a sequence number one past the list size and are
 * never removed, so polling with "after" returns only newer ones.
 */
package stubs.sharing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bson.types.ObjectId;

/**
 * Stand-in for the team-sharing service: an HTTP server on localhost with JSON in and out, holding
 * everything in memory. Accounts are known by e-mail address; every call but sign-in names the
 * calling account in the query parameter {@code as}. It keeps quick shares (a resource sent to
 * other accounts, which they accept or decline, and which expire), shared folders with their
 * members and resources (each resource with a version that a change must name, so that a change
 * made from an older version is refused with 409), invitations to folders (pending, then accepted
 * or declined) and, per account, the events that the program polls:
 *
 * <pre>
 * POST /accounts {email, displayName}         GET /accounts/{email}
 * POST /quickshares {recipients, resource}    GET /quickshares, /quickshares/{uuid}
 * POST /quickshares/{id}/accept|decline
 * POST /folders {name}                         GET /folders
 * POST /folders/{id}/resources [resource]      PUT /folders/{id}/resources/{rid}?version=N
 * POST /folders/{id}/invitations {emails}      GET /invitations, /invitations/{id}
 * POST /invitations/{id}/accept|decline        GET /events?after=N
 * </pre>
 *
 * <p>Tests start it in-process; {@link #main} runs it on its own.
 */
public final class SharingStandIn implements AutoCloseable {
    public static final int DEFAULT_PORT = 7300;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Duration quickShareLifetime;
    private final Map<String, ObjectNode> accounts = new LinkedHashMap<>();
    private final Map<String, ObjectNode> quickShares = new LinkedHashMap<>();
    private final Map<String, ObjectNode> folders = new LinkedHashMap<>();
    private final Map<String, ObjectNode> invitations = new LinkedHashMap<>();
    private final List<ObjectNode> events = new ArrayList<>();

    private SharingStandIn(int port, Duration quickShareLifetime) throws IOException {
        this.quickShareLifetime = quickShareLifetime;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on the port (0 for a free one); quick shares expire after the lifetime.
     */
    public static SharingStandIn start(int port, Duration quickShareLifetime) throws IOException {
        return new SharingStandIn(port, quickShareLifetime);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private static final class Answer extends Exception {
        final int status;

        Answer(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode body;
        try {
            synchronized (this) {
                body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                        query(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody().readAllBytes());
            }
        } catch (Answer e) {
            status = e.status;
            body = JSON.createObjectNode().put("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            body = JSON.createObjectNode().put("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private JsonNode route(String method, String[] path, Map<String, String> query, byte[] input) throws Answer, IOException {
        String call = method + " " + (path.length > 1 ? path[1] : "") + (path.length > 3 ? " " + path[3] : "");
        JsonNode in = input.length == 0 ? JSON.createObjectNode() : JSON.readTree(input);
        if (call.equals("POST accounts")) {
            return signIn(in);
        }
        if (call.equals("GET accounts")) {
            return account(path[2]);
        }
        String me = account(query.getOrDefault("as", "")).get("email").asText();
        expireQuickShares();
        switch (call) {
            case "POST quickshares":
                return quickShare(me, in);
            case "GET quickshares":
                return path.length > 2 ? quickShareOf(me, path[2]) : list(quickShares, "recipient", me);
            case "POST quickshares accept":
            case "POST quickshares decline":
                return answerQuickShare(me, path[2], path[3].equals("accept"));
            case "POST folders":
                return createFolder(me, in.path("name").asText());
            case "GET folders":
                return foldersOf(me);
            case "POST folders resources":
                return addResources(me, path[2], in);
            case "PUT folders resources":
                return updateResource(me, path[2], path[4], Integer.parseInt(query.getOrDefault("version", "0")), in);
            case "POST folders invitations":
                return invite(me, path[2], in);
            case "GET invitations":
                return path.length > 2 ? invitationOf(me, path[2]) : pendingInvitations(me);
            case "POST invitations accept":
            case "POST invitations decline":
                return answerInvitation(me, path[2], path[3].equals("accept"));
            case "GET events":
                return eventsOf(me, Long.parseLong(query.getOrDefault("after", "0")));
            default:
                throw new Answer(404, "No such call: " + method + " " + String.join("/", path));
        }
    }

    private ObjectNode account(String email) throws Answer {
        ObjectNode account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            throw new Answer(404, "No account " + email);
        }
        return account;
    }

    private ObjectNode signIn(JsonNode in) throws Answer {
        String email = in.path("email").asText().trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new Answer(400, "Not an e-mail address: " + email);
        }
        String name = in.path("displayName").asText("");
        ObjectNode account = accounts.computeIfAbsent(email.toLowerCase(Locale.ROOT), key -> JSON.createObjectNode()
                .put("email", email).put("displayName", name.isBlank() ? email : name));
        if (!list(quickShares, "recipient", email).isEmpty() || !pendingInvitations(email).isEmpty()) {
            event(email, "shareInvitation");
        }
        return account;
    }

    private ObjectNode event(String account, String kind) {
        ObjectNode event = JSON.createObjectNode().put("seq", events.size() + 1).put("account", account.toLowerCase(Locale.ROOT)).put("kind", kind);
        events.add(event);
        return event;
    }

    private ArrayNode eventsOf(String me, long after) {
        ArrayNode result = JSON.createArrayNode();
        events.stream().filter(e -> e.get("seq").asLong() > after && e.get("account").asText().equals(me.toLowerCase(Locale.ROOT)))
                .forEach(result::add);
        return result;
    }

    private static ArrayNode list(Map<String, ObjectNode> items, String field, String account) {
        ArrayNode result = JSON.createArrayNode();
        items.values().stream().filter(item -> item.path(field).asText().equalsIgnoreCase(account)).forEach(result::add);
        return result;
    }

    private ObjectNode quickShare(String me, JsonNode in) throws Answer {
        List<String> recipients = new ArrayList<>();
        for (JsonNode recipient : in.path("recipients")) {
            recipients.add(account(recipient.asText()).get("email").asText());
        }
        if (recipients.isEmpty()) {
            throw new Answer(400, "No recipients");
        }
        ArrayNode ids = JSON.createArrayNode();
        for (String recipient : recipients) {
            ObjectNode share = ((ObjectNode) in.path("resource").deepCopy())
                    .put("id", new ObjectId().toHexString()).put("uuid", UUID.randomUUID().toString())
                    .put("recipient", recipient).put("created", Instant.now().toString());
            share.set("sender", accounts.get(me.toLowerCase(Locale.ROOT)));
            quickShares.put(share.get("id").asText(), share);
            ids.add(share.get("id").asText());
            event(recipient, "quickShare").put("changeType", "NEW").put("id", share.get("id").asText())
                    .put("uuid", share.get("uuid").asText()).put("resourceName", share.path("name").asText())
                    .set("sender", share.get("sender"));
        }
        return JSON.createObjectNode().set("ids", ids);
    }

    private void expireQuickShares() {
        Instant oldest = Instant.now().minus(quickShareLifetime);
        new ArrayList<>(quickShares.values()).stream().filter(share -> Instant.parse(share.get("created").asText()).isBefore(oldest))
                .forEach(share -> {
                    quickShares.remove(share.get("id").asText());
                    event(share.get("recipient").asText(), "quickShare").put("changeType", "EXPIRED").put("id", share.get("id").asText())
                            .put("resourceName", share.path("name").asText()).set("sender", share.get("sender"));
                });
    }

    private ObjectNode quickShareOf(String me, String uuid) throws Answer {
        return quickShares.values().stream().filter(share -> share.get("uuid").asText().equals(uuid)
                && share.get("recipient").asText().equalsIgnoreCase(me)).findFirst()
                .orElseThrow(() -> new Answer(404, "No quick share " + uuid));
    }

    private ObjectNode answerQuickShare(String me, String id, boolean accept) throws Answer {
        ObjectNode share = quickShares.get(id);
        if (share == null || !share.get("recipient").asText().equalsIgnoreCase(me)) {
            throw new Answer(404, "No quick share " + id);
        }
        quickShares.remove(id);
        if (accept) {
            event(share.get("sender").get("email").asText(), "quickShareAccepted").put("resourceName", share.path("name").asText())
                    .set("acceptedBy", accounts.get(me.toLowerCase(Locale.ROOT)));
        } else {
            event(me, "quickShare").put("changeType", "DELETED").put("id", id);
        }
        return share;
    }

    private ObjectNode createFolder(String me, String name) throws Answer {
        if (name.isBlank()) {
            throw new Answer(400, "A folder needs a name");
        }
        ObjectNode folder = JSON.createObjectNode().put("id", new ObjectId().toHexString()).put("name", name).put("ownerEmail", me);
        folder.putObject("members").put(me.toLowerCase(Locale.ROOT), true);
        folder.putObject("resources");
        folders.put(folder.get("id").asText(), folder);
        return view(folder, me);
    }

    private ObjectNode view(ObjectNode folder, String me) {
        ObjectNode result = JSON.createObjectNode().put("id", folder.get("id").asText()).put("name", folder.get("name").asText())
                .put("writable", folder.get("members").path(me.toLowerCase(Locale.ROOT)).asBoolean());
        result.set("owner", accounts.get(folder.get("ownerEmail").asText().toLowerCase(Locale.ROOT)));
        ArrayNode resources = result.putArray("resources");
        folder.get("resources").forEach(resources::add);
        return result;
    }

    private ArrayNode foldersOf(String me) {
        ArrayNode result = JSON.createArrayNode();
        folders.values().stream().filter(folder -> folder.get("members").has(me.toLowerCase(Locale.ROOT)))
                .forEach(folder -> result.add(view(folder, me)));
        return result;
    }

    private ObjectNode folderOf(String me, String id, boolean writing) throws Answer {
        ObjectNode folder = folders.get(id);
        if (folder == null || !folder.get("members").has(me.toLowerCase(Locale.ROOT))) {
            throw new Answer(404, "No folder " + id);
        }
        if (writing && !folder.get("members").get(me.toLowerCase(Locale.ROOT)).asBoolean()) {
            throw new Answer(403, "The folder " + folder.get("name").asText() + " is read-only for " + me);
        }
        return folder;
    }

    private ArrayNode addResources(String me, String folderId, JsonNode in) throws Answer {
        ObjectNode resources = (ObjectNode) folderOf(me, folderId, true).get("resources");
        ArrayNode added = JSON.createArrayNode();
        for (JsonNode resource : in) {
            ObjectNode stored = ((ObjectNode) resource.deepCopy()).put("id", new ObjectId().toHexString()).put("version", 1);
            stored.set("sender", accounts.get(me.toLowerCase(Locale.ROOT)));
            resources.set(stored.get("id").asText(), stored);
            added.add(stored);
        }
        return added;
    }

    private ObjectNode updateResource(String me, String folderId, String id, int version, JsonNode in) throws Answer {
        ObjectNode resources = (ObjectNode) folderOf(me, folderId, true).get("resources");
        ObjectNode stored = (ObjectNode) resources.get(id);
        if (stored == null) {
            throw new Answer(404, "No resource " + id);
        }
        if (stored.get("version").asInt() != version) {
            throw new Answer(409, "The resource is at version " + stored.get("version").asInt() + ", not " + version);
        }
        ObjectNode updated = ((ObjectNode) in.deepCopy()).put("id", id).put("version", version + 1);
        updated.set("sender", stored.get("sender"));
        resources.set(id, updated);
        return updated;
    }

    private ArrayNode invite(String me, String folderId, JsonNode in) throws Answer {
        ObjectNode folder = folderOf(me, folderId, false);
        List<String> invitees = new ArrayList<>();
        for (JsonNode email : in.path("emails")) {
            invitees.add(account(email.asText()).get("email").asText());
        }
        ArrayNode result = JSON.createArrayNode();
        for (String invitee : invitees) {
            if (folder.get("members").has(invitee.toLowerCase(Locale.ROOT))) {
                continue;
            }
            ObjectNode invitation = JSON.createObjectNode().put("id", new ObjectId().toHexString()).put("folderId", folderId)
                    .put("folderName", folder.get("name").asText()).put("to", invitee).put("state", "PENDING")
                    .put("writable", in.path("writable").asBoolean(true));
            invitation.set("sender", accounts.get(me.toLowerCase(Locale.ROOT)));
            invitations.put(invitation.get("id").asText(), invitation);
            event(invitee, "folderInvitation").put("changeType", "NEW").put("id", invitation.get("id").asText())
                    .put("invitationId", invitation.get("id").asText());
            result.add(invitation);
        }
        return result;
    }

    private ArrayNode pendingInvitations(String me) {
        ArrayNode result = JSON.createArrayNode();
        list(invitations, "to", me).forEach(invitation -> {
            if (invitation.get("state").asText().equals("PENDING")) {
                result.add(invitation);
            }
        });
        return result;
    }

    private ObjectNode invitationOf(String me, String id) throws Answer {
        ObjectNode invitation = invitations.get(id);
        if (invitation == null || !invitation.get("to").asText().equalsIgnoreCase(me)) {
            throw new Answer(404, "No invitation " + id);
        }
        return invitation;
    }

    private ObjectNode answerInvitation(String me, String id, boolean accept) throws Answer {
        ObjectNode invitation = invitationOf(me, id);
        if (!invitation.get("state").asText().equals("PENDING")) {
            throw new Answer(409, "The invitation is " + invitation.get("state").asText().toLowerCase(Locale.ROOT));
        }
        invitation.put("state", accept ? "ACCEPTED" : "DECLINED");
        ObjectNode folder = folders.get(invitation.get("folderId").asText());
        if (accept && folder != null) {
            ((ObjectNode) folder.get("members")).put(me.toLowerCase(Locale.ROOT), invitation.get("writable").asBoolean());
            event(invitation.get("sender").get("email").asText(), "folderInvitationAccepted")
                    .put("folderName", folder.get("name").asText()).set("acceptedBy", accounts.get(me.toLowerCase(Locale.ROOT)));
        }
        return invitation;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs until stopped; the arguments are the port (7300 by default) and the lifetime of a quick
     * share in minutes (7 days by default).
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Duration lifetime = args.length > 1 ? Duration.ofMinutes(Long.parseLong(args[1])) : Duration.ofDays(7);
        SharingStandIn standIn = start(port, lifetime);
        System.out.println("Sharing stand-in on " + standIn.getUrl());
        Thread.currentThread().join();
    }
}
