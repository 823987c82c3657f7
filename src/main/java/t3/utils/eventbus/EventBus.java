package t3.utils.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;
import org.pmw.tinylog.Logger;

/**
 * The program's usage events: each is written to the log and handed to every listener.
 */
public enum EventBus {
    INSTANCE;

    private final List<QuickstartListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(QuickstartListener listener) {
        listeners.add(listener);
    }

    public void logInAppBannerShown(String type, String message) {
        log(EventType.IN_APP_BANNER_SHOWN, new Document("type", type).append("message", message));
    }

    private void log(EventType type, Document params) {
        Logger.info("Event {0}: {1}", type, params.toJson());
        for (QuickstartListener listener : listeners) {
            try {
                listener.receive(type, params);
            } catch (RuntimeException e) {
                Logger.error(e, "Event listener failed on {0}", type);
            }
        }
    }
}
