package t3.utils.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionIntent;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.utils.usage.bookmark.model.ButtonId;
import t3.utils.usage.bookmark.model.LogSource;
import t3.utils.usage.bookmark.model.OpenMode;

/**
 * The program's usage events: each is written to the log and handed to every listener.
 */
public enum EventBus {
    /**
     * The single bus every part of the program logs on.
     */
    INSTANCE;

    /**
     * Copy-on-write, so a listener added while an event is being handed out does not disturb that
     * loop; the loop sees the list as it was.
     */
    private final List<QuickstartListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The manager of the connections that connection events name.
     */
    private volatile ConnectionManager connectionManager;

    public void addListener(QuickstartListener listener) {
        listeners.add(listener);
    }

    public void logInAppBannerShown(String type, String message) {
        log(EventType.IN_APP_BANNER_SHOWN, new Document("type", type).append("message", message));
    }

    /**
     * Until this is set, every connect is logged with "saved" false.
     */
    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * A connect ended; only a successful one that was not a test counts as connected.
     */
    public void logConnected(ConnectionConfig config, ConnectionIntent intent, boolean success) {
        // "saved" is true only when a manager is set and knows a connection with this config's id.
        final Document params = new Document("name", config.getName()).append("intent", intent.name()).append("success", success)
                .append("saved", connectionManager != null && connectionManager.findConnection(config.getId()) != null);
        // Test connects and failed connects go only to the log; listeners never see them.
        if (success && intent == ConnectionIntent.CONNECT) {
            log(EventType.CONNECTED, params);
        } else {
            Logger.info("Connect {0}", params.toJson());
        }
    }

    public void logQueryProfilerOpenExplainPlan() {
        log(EventType.QUERY_PROFILER_OPEN_EXPLAIN_PLAN, new Document());
    }

    public void logQueryProfilerOpenViewFullJson() {
        log(EventType.QUERY_PROFILER_OPEN_VIEW_FULL_JSON, new Document());
    }

    /**
     * A saved query was opened from where the source says, the way the mode says.
     */
    public void logBookmarkApplied(OpenMode mode, LogSource source) {
        log(EventType.BOOKMARK_APPLIED, new Document("mode", mode.name()).append("source", source.name()));
    }

    /**
     * The edit of a saved query was opened with the button.
     */
    public void logEditBookmarkOpenedAndBookmarkEdited(OpenMode mode, ButtonId button, BookmarkEntry entry) {
        // With no entry, "kind" is logged as null.
        log(EventType.EDIT_BOOKMARK_OPENED, new Document("mode", mode.name()).append("button", button.name())
                .append("kind", entry == null ? null : entry.getItemType().name()));
    }

    public void logQuickShareInvitationOpened(Object resourceId) {
        // A null id is logged as the text "null".
        log(EventType.QUICK_SHARE_OPENED, new Document("resource", String.valueOf(resourceId)));
    }

    public void logOnQuickShareInvitationSent(Object resourceId, int recipients, boolean success) {
        log(EventType.QUICK_SHARE_SENT, new Document("resource", String.valueOf(resourceId)).append("recipients", recipients)
                .append("success", success));
    }

    /**
     * @param resourceCounts the number of resources of each kind put in the folder
     * @param errors the kinds of the failures met
     */
    public void logCreateNewSharedFolderFinished(Map resourceCounts, int resources, boolean success, List<String> errors) {
        // The map's keys become field names of the nested document, so they are expected to be
        // strings.
        log(EventType.SHARED_FOLDER_CREATED, new Document("resourceCounts", new Document(resourceCounts)).append("resources", resources)
                .append("success", success).append("errors", errors));
    }

    /**
     * Each event is written to the log before any listener sees it.
     */
    private void log(EventType type, Document params) {
        Logger.info("Event {0}: {1}", type, params.toJson());
        for (QuickstartListener listener : listeners) {
            try {
                listener.receive(type, params);
            } catch (RuntimeException e) {
                // A listener that throws is logged and skipped; the remaining listeners still get
                // the event, and the caller does not see the exception.
                Logger.error(e, "Event listener failed on {0}", type);
            }
        }
    }
}
