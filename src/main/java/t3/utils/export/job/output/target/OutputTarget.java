package t3.utils.export.job.output.target;

import java.io.IOException;

/**
 * Where an export writes its text.
 */
public interface OutputTarget {
    /**
     * Called before the first write. Close comes after the last one.
     */
    void open() throws IOException;

    void write(String text) throws IOException;

    void close() throws IOException;
}
