package t3.utils.gui.notify.popup;

/**
 * The kinds of popup messages, each with the name its popups are titled with.
 */
public enum PopupKind {
    PUSH_NOTIFICATION("Notification"),
    INFO("Information");

    private final String label;

    PopupKind(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
