package t3.utils.net;

/**
 * A server's network address: host name and port.
 */
public interface ServerEndpoint {

    String getHost();

    /**
     * The port is kept apart from the host, not joined into one "host:port" string.
     */
    int getPort();
}
