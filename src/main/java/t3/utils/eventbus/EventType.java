package t3.utils.eventbus;

/**
 * The kinds of usage events that the program logs on the {@link EventBus}.
 */
public enum EventType {
    IN_APP_BANNER_SHOWN
}
