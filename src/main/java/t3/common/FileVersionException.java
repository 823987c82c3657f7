package t3.common;

/**
 * Saved data written by a version of the program that this one cannot read.
 */
public class FileVersionException extends RuntimeException {
    /**
     * Unchecked, so it passes through reading code that declares no throws.
     */
    public FileVersionException(String message) {
        super(message);
    }
}
