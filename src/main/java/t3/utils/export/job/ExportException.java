package t3.utils.export.job;

import java.io.IOException;

/**
 * An export that could not write its output.
 */
public class ExportException extends RuntimeException {
    /**
     * Takes the cause's message as its own and is unchecked, so it can leave lambdas.
     */
    public ExportException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
