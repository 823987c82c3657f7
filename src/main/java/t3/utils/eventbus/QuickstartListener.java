package t3.utils.eventbus;

import org.bson.Document;

/**
 * Receives every event logged on the {@link EventBus}, with its parameters.
 */
public interface QuickstartListener {
    /**
     * Runs on the thread that logged the event. A RuntimeException thrown here is logged and does
     * not reach the caller.
     */
    void receive(EventType type, Document params);
}
