package t3.utils.ssh;

/**
 * An SSH tunnel could not be opened.
 */
public class SshTunnelException extends Exception {
    /**
     * The cause is the failure that kept the tunnel from opening.
     */
    public SshTunnelException(String message, Throwable cause) {
        super(message, cause);
    }
}
