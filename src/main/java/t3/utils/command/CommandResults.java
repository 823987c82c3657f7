package t3.utils.command;

import org.bson.Document;

/**
 * Reads the replies of server commands.
 */
public final class CommandResults {
    private CommandResults() {
    }

    /**
     * Whether the reply says the command succeeded ("ok" is 1).
     */
    public static boolean isOk(Document result) {
        // A null reply, or a missing or non-numeric "ok", gives false. The values 1, 1L and 1.0
        // all pass.
        return result != null && result.get("ok") instanceof Number
                && ((Number) result.get("ok")).doubleValue() == 1.0;
    }
}
