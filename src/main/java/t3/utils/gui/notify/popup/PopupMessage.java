package t3.utils.gui.notify.popup;

/**
 * The content of a popup: a title, a message and an optional link that runs an action.
 */
public class PopupMessage {
    private final PopupKind kind;
    private final String title;
    private final String message;
    /**
     * Empty or null means no link; when it is set, action must not be null, because clicking the
     * link runs it directly.
     */
    private final String actionText;
    private final Runnable action;

    /**
     * A popup without a link.
     */
    public PopupMessage(PopupKind kind, String title, String message) {
        // The empty text means no link is drawn, so the null action is never run.
        this(kind, title, message, "", null);
    }

    /**
     * @param actionText the text of the link that runs the action; empty for no link
     */
    public PopupMessage(PopupKind kind, String title, String message, String actionText, Runnable action) {
        this.kind = kind;
        this.title = title;
        this.message = message;
        this.actionText = actionText;
        this.action = action;
    }

    public PopupKind getKind() {
        return kind;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getActionText() {
        return actionText;
    }

    public Runnable getAction() {
        return action;
    }
}
