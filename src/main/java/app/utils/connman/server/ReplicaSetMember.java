package app.utils.connman.server;

import com.google.common.base.Strings;
import com.mongodb.ServerAddress;
import com.thoughtworks.xstream.XStream;

import inet.ipaddr.HostName;
import inet.ipaddr.HostNameException;
import inet.ipaddr.HostNameParameters;
import inet.ipaddr.IPAddress.IPVersion;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.net.ServerEndpoint;

/**
 * Model for a server in a deployment (endpoint)
 *
 */
public class ReplicaSetMember implements Serializable, Comparable, ServerEndpoint {

    /**
     * Written as the VERSION node on export.
     */
    protected static Integer schemaVersion = 1;

    private String host = "localhost";

    protected int port = 27017;

    protected Map tags = new HashMap();

    /**
     * Rejects empty input and inet_aton forms, and keeps the host's case.
     */
    private static final HostNameParameters hostNameParams = new HostNameParameters.Builder()
            .getAddressOptionsBuilder()
            .allowAll(false)
            .allowEmpty(false)
            .allow_inet_aton(false)
            .getParentBuilder()
            .setNormalizeToLowercase(false)
            .toParams();

    public ReplicaSetMember() {
    }

    /**
     * No validation here; host and port are stored as given.
     */
    public ReplicaSetMember(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public ReplicaSetMember(String host, int port, Map tags) {
        this.host = host;
        this.port = port;
        this.tags = tags;
    }

    /**
     * "db1:27018" gives db1 and 27018. "db1" keeps the default 27017. Null, empty or unparsable
     * input throws.
     */
    public ReplicaSetMember(String server) throws ServerDescriptionException {
        final HostName hostName = parseHostName(server);
        if (hostName == null) throw new ServerDescriptionException("Invalid hostname");

        this.host = hostName.getHost();
        this.port = hostName.getPort() != null ? hostName.getPort() : this.port;
    }

    public boolean hasValidAddress() {
        // True when the host is non-null and the port lies in 0..65535.
        return host != null && validatePort(port) != null;
    }


    /**
     * Parse server
     * @param server Host or host:port expression
     * @return new instance
     * @throws ServerDescriptionException if the hostname is invalid
     */
    public static ReplicaSetMember parse(String server) throws ServerDescriptionException {
        return new ReplicaSetMember(server);
    }

    public ReplicaSetMember(ReplicaSetMember other) {
        // Copies host and port only; tags start as a fresh empty map.
        this(other.host, other.port);
    }

    public ReplicaSetMember(ServerAddress addr) {
        this(addr.getHost(), addr.getPort());
    }

    /**
     * Parses the provided hostname candidate.
     * @param host Hostname
     * @return A representation of the hostname or null when invalid.
     */
    public static HostName parseHostName(String host) {

        // Null and empty input return null before parsing, so callers see one failure value.
        if (Strings.isNullOrEmpty(host)) return null;

        final HostName hostName = new HostName(host, hostNameParams);
        if (!hostName.isValid()) {
            return null;
        }

        return hostName;
    }

    /**
     * Derive port from given port string
     *
     * @param port Port expression
     * @return Port value, or null in case of error parsing or port was out of range
     */
    public static Integer parsePort(String port) {

        // For example, "27017" gives 27017. "abc" and "70000" both give null, with a warning
        // logged.
        if (Strings.isNullOrEmpty(port)) return null;

        int portValue;
        try {
            portValue = Integer.parseInt(port);

        } catch (NumberFormatException nfe) {
            Logger.warn("Illegal integer value: 'port': {0}", port);
            return null;
        }

        return validatePort(portValue);
    }

    /**
     * Validate the port number
     * @param port Port
     * @return Port value, or null in case of error parsing or port was out of range
     */
    public static Integer validatePort(Integer port) {

        // Both ends are inclusive, so 0 and 65535 pass.
        if (port < 0 || port > 65535) {
            Logger.warn("Illegal port number: {0}. Out of range!", port);
            return null;
        }

        return port;
    }

    @Override
    public String getHost() {
        return host;
    }

    /**
     * Returns the normalized form of the host name.
     * @return The normalized host name.
     */
    public String getNormalizedHost() {
        // Normalizes without lowercasing, because of hostNameParams.
        final HostName hostName = new HostName(host, hostNameParams);
        return hostName.toNormalizedString();
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Map getTags() {
        return tags;
    }

    public void setTags(Map tags) {
        this.tags = tags;
    }

    /**
     * Returns the address:port combination for this server description
     *
     * @return host + ":" + port
     */
    public String getHostAndPort() {

        final StringBuilder builder = new StringBuilder();
        // For example, host "::1" and port 27017 give "[::1]:27017". Brackets keep IPv6 colons
        // apart from the port separator.
        builder.append(getBracketedHost()).append(":").append(port);

        return builder.toString();
    }

    public String getBracketedHost() {
        // assume host to be in form: (IPv4 or IPv6 or Label) w/o port
        final HostName hostName = new HostName(host, hostNameParams);
        final StringBuilder builder = new StringBuilder();

        if (hostName.isAddress(IPVersion.IPV6)) {
            // Canonical form, so equivalent IPv6 spellings print alike.
            builder.append("[").append(hostName.asAddress().toCanonicalString()).append("]");

        } else {
            builder.append(hostName.getHost());
        }

        return builder.toString();
    }

    public boolean isIPv6() {
        // assume host to be in form: (IPv4 or IPv6 or Label) w/o port
        final HostName hostName = new HostName(host, hostNameParams);

        if (hostName.isAddress(IPVersion.IPV6)) {
            return true;
        }
        if (hostName.isAddress(IPVersion.IPV4)) {
            return false;
        }

        // "MyLabel"
        try {
            // A name that is neither IPv4 nor IPv6 is resolved by lookup, which may block.
            // Resolution failure counts as not IPv6.
            final HostName hn = new HostName(hostName.toInetAddress().getHostAddress(), hostNameParams);
            return hn.isAddress(IPVersion.IPV6);

        } catch (HostNameException | UnknownHostException e) {
            Logger.warn(e, "Unknown/Unreachable host: " + hostName.getHost());
            return false;
        }
    }

    @Override
    public String toString() {
        final String hostAndPort = getHostAndPort();
        return hostAndPort;
    }

    @Override
    public boolean equals(Object o) {

        // Host is compared exactly, case-sensitive; tags are ignored.
        if (!(o instanceof ReplicaSetMember)) {
            return false;
        }
        if (this == o) {
            return true;
        }

        final ReplicaSetMember that = (ReplicaSetMember) o;
        return (this.getHost() == null ? that.getHost() == null :
            this.getHost().equals(that.host)) && (this.getPort() == that.getPort());
    }

    @Override
    public int hashCode() {
        // A null host hashes as the empty string, in line with equals treating two null hosts as
        // equal.
        return Strings.nullToEmpty(this.host).hashCode() + this.port;
    }

    /**
     * Compares two instances naturally comparing host:port if these are equal.
     * @param o another object to compare to
     * @return a negative, 0 or positive integer as this object is less than,
     *         equal to or greater than the specified object.
     */
    @Override
    public int compareTo(Object o) {

        // Anything that is not a ReplicaSetMember compares as equal.
        if (!(o instanceof ReplicaSetMember)) return 0;
        final ReplicaSetMember that = (ReplicaSetMember) o;
        final int compare = this.host.compareTo(that.host);
        // Orders by host text, then by port, e.g. a:27018 before b:1.
        return compare == 0 ? this.port - that.port : compare;
    }


    // ==== a few utility methods ====

    /**
     * Collector for collecting a list of ReplicaSetMember
     *
     * @return collector
     */
    public static ServerDescriptionCollector newCollector() {
        return new ServerDescriptionCollector();
    }


    public static void registerConverters(XStream xstream) {
        xstream.registerConverter(new ServerDescriptionConverter());
        // The alias "serverDescription" names the element in XStream output.
        xstream.alias("serverDescription", ReplicaSetMember.class);
    }

}
