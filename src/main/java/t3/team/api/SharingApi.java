package t3.team.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import app.sharing.SharedResourceItem;
import t3.common.account.AccountDetails;
import t3.common.account.AccountManager;
import t3.common.net.http.WebClient;
import t3.common.net.http.WebResponse;
import t3.model.ResourceMetadata;
import t3.library.tree.nodes.QueryTreeItem;
import t3.sharing.ResourceItem;
import t3.sharing.ShareContext;
import t3.team.EmailAddress;
import t3.team.FolderCreationResult;
import t3.team.ShareRequest;
import t3.team.ShareTarget;
import t3.team.SharedFolderInvitation;
import t3.utils.settings.AppSettings;

/**
 * The calls to the team-sharing service, made as the signed-in account. The service's address is
 * the setting {@value #URL_SETTING}.
 */
public final class SharingApi {
    public static final String URL_SETTING = "sharing.url";
    public static final String DEFAULT_URL = "http://localhost:7300/";
    /**
     * Gson instances are thread-safe, so one serves every call.
     */
    private static final Gson GSON = new Gson();

    private SharingApi() {
    }

    /**
     * An answer of the service that reports a failure.
     */
    public static class ServiceException extends IOException {
        /**
         * Kept apart from the message, so callers can tell a conflict (409) from other failures
         * without parsing text.
         */
        private final int status;

        /**
         * Package-private, so only this package makes them.
         */
        ServiceException(int status, String message) {
            super(message);
            this.status = status;
        }

        /**
         * The HTTP status: 409 when the resource changed since it was read.
         */
        public int getStatus() {
            return status;
        }
    }

    /**
     * Sends one request and returns the parsed answer. A method other than GET or PUT goes as
     * POST. A null body sends an empty body; a JsonElement is sent as its JSON text, and anything
     * else goes through Gson. Throws ServiceException for status 400 and above, and IOException
     * when a successful answer is not JSON.
     */
    private static JsonElement call(String method, String path, Object body) throws IOException {
        // An empty or missing setting falls back to DEFAULT_URL.
        String base = StringUtils.defaultIfEmpty(AppSettings.getInstance().getValue(URL_SETTING), DEFAULT_URL);
        // The account is named by the query parameter "as", added after any query the path already
        // holds. E.g. events?after=5 becomes events?after=5&as= followed by the encoded email.
        URI uri = URI.create(StringUtils.appendIfMissing(base, "/") + path + (path.contains("?") ? "&" : "?") + "as="
                + URLEncoder.encode(AccountManager.INSTANCE.getEmail(), StandardCharsets.UTF_8));
        String json = body == null ? "" : body instanceof JsonElement ? body.toString() : GSON.toJson(body);
        WebClient client = WebClient.create();
        WebResponse response = switch (method) {
            case "GET" -> client.get(uri).execute();
            case "PUT" -> client.put(uri, json).execute();
            default -> client.post(uri, json).execute();
        };
        JsonElement answer;
        try {
            // An empty body parses as JSON null, so calls that get no answer return JsonNull
            // instead of failing.
            answer = JsonParser.parseString(StringUtils.defaultIfEmpty(response.getBody(), "null"));
        } catch (JsonParseException e) {
            // An error whose body is not JSON still becomes a ServiceException with its status, so
            // a 409 stays visible to callers.
            throw response.getStatusCode() >= 400 ? new ServiceException(response.getStatusCode(), response.getStatusText())
                    : new IOException("The sharing service answered with a body that is not JSON", e);
        }
        if (response.getStatusCode() >= 400) {
            // The service's "error" field is the message when present; otherwise the HTTP status
            // text is used.
            throw new ServiceException(response.getStatusCode(), answer.isJsonObject() && answer.getAsJsonObject().has("error")
                    ? answer.getAsJsonObject().get("error").getAsString() : response.getStatusText());
        }
        return answer;
    }

    /**
     * Signs the account in, making it on the service when it is new.
     *
     * @return the account, or null when the service refused or could not be reached
     */
    public static AccountDetails signIn(String email, String displayName) {
        try {
            return GSON.fromJson(call("POST", "accounts", Map.of("email", email, "displayName", displayName)), AccountDetails.class);
        } catch (IOException e) {
            Logger.warn(e, "Could not sign in {0}", email);
            return null;
        }
    }

    /**
     * @return the account with the address, or null when there is none or the service cannot be
     *         reached
     */
    public static AccountDetails findAccount(String email) {
        try {
            // The address is URL-encoded before it goes into the path.
            return GSON.fromJson(call("GET", "accounts/" + URLEncoder.encode(email, StandardCharsets.UTF_8), null), AccountDetails.class);
        } catch (IOException e) {
            Logger.warn("No account {0}: {1}", email, e.getMessage());
            return null;
        }
    }

    /**
     * The shared copy of a saved query: its metadata and content are the entry.
     */
    public static SharedResourceItem toSharedItem(ResourceMetadata entry) {
        SharedResourceItem item = new SharedResourceItem();
        item.setMetadata(entry);
        // The entry must also be a t3.sharing.ResourceItem, or the cast throws ClassCastException.
        item.setResolution((ResourceItem) entry);
        return item;
    }

    /**
     * Sends the request's resource to its recipients and tells the request's listener.
     *
     * @return whether every recipient got it; none does when one of them has no account
     */
    public static boolean quickShare(ShareRequest request) {
        boolean shared = false;
        // Only a tree node with a saved entry is sent; anything else counts as a failure, and no
        // request is made.
        if (request.getShareTarget() instanceof QueryTreeItem node && node.getEntry() != null) {
            JsonObject body = new JsonObject();
            // Only the addresses go, as a JSON array of strings, all in one request.
            body.add("recipients", GSON.toJsonTree(request.getRecipients().stream().map(EmailAddress::getAddress).toList()));
            body.add("resource", toSharedItem(node.getEntry()).toJson());
            try {
                call("POST", "quickshares", body);
                shared = true;
            } catch (IOException e) {
                Logger.warn("Quick share of {0} failed: {1}", node.getName(), e.getMessage());
            }
        }
        // The callback hears the outcome in every case, including the failures above.
        if (request.getCallback() != null) {
            request.getCallback().shareCompleted(request, shared);
        }
        return shared;
    }

    private static List<ShareContext> contexts(JsonElement list) {
        List<ShareContext> result = new ArrayList<>();
        // Throws IllegalStateException, not IOException, when the answer is not an array of
        // objects.
        list.getAsJsonArray().forEach(element -> result.add(ShareContext.fromJson(element.getAsJsonObject())));
        return result;
    }

    /**
     * @return the quick shares waiting for the signed-in account; none when the service cannot be
     *         reached
     */
    public static List<ShareContext> getQuickShares() {
        try {
            return contexts(call("GET", "quickshares", null));
        } catch (IOException e) {
            Logger.warn("Could not read the quick shares: {0}", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * @return the waiting quick share, or null when it is gone
     */
    public static ShareContext getQuickShare(String uuid) {
        try {
            return ShareContext.fromJson(call("GET", "quickshares/" + uuid, null).getAsJsonObject());
        } catch (IOException e) {
            Logger.warn("Could not read the quick share {0}: {1}", uuid, e.getMessage());
            return null;
        }
    }

    public static boolean answerQuickShare(ShareContext share, boolean accept) {
        try {
            // The id goes into the path in hex form.
            call("POST", "quickshares/" + share.getId().toHexString() + (accept ? "/accept" : "/decline"), null);
            return true;
        } catch (IOException e) {
            Logger.warn("Could not answer the quick share {0}: {1}", share.getName(), e.getMessage());
            return false;
        }
    }

    private static ShareTarget folder(JsonObject folder) {
        // id, name, owner and writable must all be present. A missing one throws
        // NullPointerException, and a malformed id throws IllegalArgumentException.
        return new ShareTarget(new ObjectId(folder.get("id").getAsString()), folder.get("name").getAsString(),
                GSON.fromJson(folder.get("owner"), AccountDetails.class), folder.get("writable").getAsBoolean());
    }

    /**
     * Makes a shared folder owned by the signed-in account.
     *
     * @return the folder, or null when it was not made; the reason goes to onError
     */
    public static FolderCreationResult createFolder(String name, Consumer<Exception> onError) {
        try {
            return new FolderCreationResult(folder(call("POST", "folders", Map.of("name", name)).getAsJsonObject()));
        } catch (IOException | RuntimeException e) {
            Logger.warn("Could not create the shared folder {0}: {1}", name, e.getMessage());
            onError.accept(e);
            return null;
        }
    }

    /**
     * The shared folders that the signed-in account is a member of, each with its resources.
     */
    public static Map<ShareTarget, List<ShareContext>> getFolders() throws IOException {
        // Keeps the service's order of folders. If a folder id is listed twice, the first key
        // stays and the later resources replace the earlier ones.
        Map<ShareTarget, List<ShareContext>> result = new LinkedHashMap<>();
        for (JsonElement element : call("GET", "folders", null).getAsJsonArray()) {
            ShareTarget folder = folder(element.getAsJsonObject());
            List<ShareContext> resources = contexts(element.getAsJsonObject().get("resources"));
            // The service's listing gives no folder per resource, so it is set here;
            // updateResource needs it.
            resources.forEach(resource -> resource.setFolder(folder));
            result.put(folder, resources);
        }
        return result;
    }

    public static void addResources(ShareTarget folder, List<SharedResourceItem> resources) throws IOException {
        JsonArray body = new JsonArray();
        resources.forEach(resource -> body.add(resource.toJson()));
        // All resources go in one request, as a JSON array.
        call("POST", "folders/" + folder.getId().toHexString() + "/resources", body);
    }

    /**
     * Puts the replacement in place of the resource of a shared folder.
     *
     * @throws ServiceException with status 409 when the resource changed since it was read
     */
    public static void updateResource(ShareContext existing, SharedResourceItem replacement) throws IOException {
        // The version read earlier goes with the change, and the service answers 409 when it holds
        // a newer one. The path already has a query, so call appends the account with &.
        call("PUT", "folders/" + existing.getFolder().getId().toHexString() + "/resources/" + existing.getId().toHexString()
                + "?version=" + existing.getVersion(), replacement.toJson());
    }

    public static void invite(ShareTarget folder, List<EmailAddress> members) throws IOException {
        // All addresses go in one request.
        call("POST", "folders/" + folder.getId().toHexString() + "/invitations",
                Map.of("emails", members.stream().map(EmailAddress::getAddress).toList()));
    }

    /**
     * @return the pending invitations of the signed-in account; none when the service cannot be
     *         reached
     */
    public static List<SharedFolderInvitation> getInvitations() {
        try {
            // List.of makes the result unmodifiable, like the empty list below.
            return List.of(GSON.fromJson(call("GET", "invitations", null), SharedFolderInvitation[].class));
        } catch (IOException e) {
            Logger.warn("Could not read the folder invitations: {0}", e.getMessage());
            return List.of();
        }
    }

    /**
     * @return the invitation, or null when it is gone
     */
    public static SharedFolderInvitation getInvitation(String id) {
        try {
            return GSON.fromJson(call("GET", "invitations/" + id, null), SharedFolderInvitation.class);
        } catch (IOException e) {
            Logger.warn("Could not read the folder invitation {0}: {1}", id, e.getMessage());
            return null;
        }
    }

    /**
     * @return whether the answer was taken; an invitation already answered takes none
     */
    public static boolean answerInvitation(SharedFolderInvitation invitation, boolean accept) {
        try {
            // The id goes into the path as given, not encoded.
            call("POST", "invitations/" + invitation.getId() + (accept ? "/accept" : "/decline"), null);
            return true;
        } catch (IOException e) {
            Logger.warn("Could not answer the invitation to {0}: {1}", invitation.getFolderName(), e.getMessage());
            return false;
        }
    }

    /**
     * The events for the signed-in account after the one numbered {@code after}, oldest first.
     */
    public static JsonArray getEvents(long after) throws IOException {
        // The path already holds a query, so call appends the account with &.
        return call("GET", "events?after=" + after, null).getAsJsonArray();
    }
}
