package t3.utils.widgets;

/**
 * A control that shows a text.
 */
public interface TextControl {
    /**
     * The text the control shows at the time of the call.
     */
    String getText();
}
