/*
 * A fixed set of user-facing profiler messages, each with a title, a text and a MessageStyle that
 * picks the palette of the message strip. getStyledFullMessage joins title and text into one
 * StyledString with only the title part in bold. getMessage gives the text alone, which
 * ProfilerException also uses as its exception message.
 */
package t3.eldanex.gui.profiler.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

import t3.utils.gui.message.style.MessageStyle;

/**
 * The profiler's messages to the user: a short title, the text, and the style of the strip that
 * shows them.
 */
public enum ProfilerMessage {
    UNSUPPORTED("Not supported", "This server does not support the database profiler.", MessageStyle.WARNING),
    NO_PERMISSION("No permission", "Your user is not allowed to read or change the profiling level of this database.",
            MessageStyle.WARNING),
    UNABLE_TO_GET_PROFILING_STATUS("Unknown status", "The profiling level of this database could not be read.",
            MessageStyle.ERROR),
    UNABLE_TO_SET_PROFILING_STATUS("Not changed", "The profiling level of this database could not be set.",
            MessageStyle.ERROR),
    /**
     * ProfilerDialog uses only this constant's style, pairing it with the description the service
     * writes for a stopped profiler.
     */
    OFF("Profiling is off", "Enable it to record the operations of this database in system.profile.", MessageStyle.INFO),
    QUERY_PROFILER_INFO_MESSAGE("Query Profiler",
            "The profiler records the operations run on this database that match the filter ({} matches all of "
                    + "them) into its system.profile collection. Profiling slows the server down a little; disable "
                    + "it when you are done.",
            MessageStyle.INFO);

    /**
     * Sets bold only when the style passed in is a StyleRange; any other TextStyle is left
     * unchanged.
     */
    private static final Styler BOLD = new Styler() {
        @Override
        public void applyStyles(TextStyle style) {
            if (style instanceof StyleRange) {
                ((StyleRange) style).fontStyle = SWT.BOLD;
            }
        }
    };

    private final String title;
    private final String message;
    private final MessageStyle style;

    ProfilerMessage(String title, String message, MessageStyle style) {
        this.title = title;
        this.message = message;
        this.style = style;
    }

    public String getMessage() {
        return message;
    }

    public MessageStyle getStyle() {
        return style;
    }

    /**
     * The title in bold, then the message.
     */
    public StyledString getStyledFullMessage() {
        // Only the title and its ": " separator carry the BOLD styler, and the text appended
        // without a styler stays plain. E.g. NO_PERMISSION gives a bold "No permission: " followed
        // by the plain sentence.
        StyledString text = new StyledString(title + ": ", BOLD);
        text.append(message);
        return text;
    }
}
