package t3.utils.gui.dialogs;

/**
 * How {@link MessageDialogs#open} shows a message: its kind and an optional heading.
 */
public class DialogOptions {
    /**
     * The type defaults to INFORMATION. The heading stays null unless set, and then no heading is
     * shown.
     */
    private DialogType type = DialogType.INFORMATION;
    private String heading;

    /**
     * The setters return this for chaining.
     */
    public DialogOptions type(DialogType type) {
        this.type = type;
        return this;
    }

    public DialogOptions heading(String heading) {
        this.heading = heading;
        return this;
    }

    DialogType getType() {
        return type;
    }

    String getHeading() {
        return heading;
    }
}
