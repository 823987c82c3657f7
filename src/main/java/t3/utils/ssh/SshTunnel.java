package t3.utils.ssh;

import com.jcraft.jsch.Session;

import java.io.Closeable;
import java.io.IOException;

/**
 * An SSH session that forwards a local port to one server; closing it ends the session.
 */
public class SshTunnel implements Closeable {
    private final Session session;
    private final int localPort;

    public SshTunnel(Session session, int localPort) {
        this.session = session;
        this.localPort = localPort;
    }

    public int getLocalPort() {
        return localPort;
    }

    @Override
    public void close() throws IOException {
        // Ending the session also ends the forwarding through the local port.
        session.disconnect();
    }
}
