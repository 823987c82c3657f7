package t3.eldanex.gui.profiler.model;

/**
 * A profiler request that the server refused or could not answer; the message tells the user why.
 */
public class ProfilerException extends RuntimeException {
    private final ProfilerMessage profilerMessage;

    public ProfilerException(ProfilerMessage profilerMessage) {
        // The exception's message is the plain text without the title; the dialog shows the styled
        // title and text instead.
        super(profilerMessage.getMessage());
        this.profilerMessage = profilerMessage;
    }

    public ProfilerMessage getProfilerMessage() {
        return profilerMessage;
    }
}
