/*
 * Builds the ALLOWED_HOSTS mechanism property of a MongoDB credential from a connection
 * configuration. resolveServerHost picks one host according to the replica set type.
 * withAllowedHosts keeps an IPv4 or IPv6 literal as the single allowed entry, and otherwise makes
 * a wildcard over the host's last two labels through extractDomain. If no host or domain can be
 * found, the connection name is logged and a RuntimeException is thrown.
 */
package t3.common.oidc;

import com.mongodb.MongoCredential;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ReplicaSetType;
import app.utils.connman.server.ReplicaSetMember;

public class AllowedHostsResolver {

    public MongoCredential withAllowedHosts(MongoCredential credential, ConnectionConfig c) {
        String serverName = resolveServerHost(c);
        if (serverName == null) {
            Logger.error(c.getName());
            throw new RuntimeException("Didn't manage to extract server name from the connection.");
        }

        // An IP literal has no domain to widen, so the exact address becomes the only allowed
        // host.
        if (isIpAddress(serverName)) {
            return credential.withMechanismProperty("ALLOWED_HOSTS", List.of(serverName));
        } else {
            String domainName = extractDomain(serverName);
            if (domainName == null) {
                Logger.error(c.getName());
                throw new RuntimeException("Didn't manage to extract domain name from the connection.");
            }
            // Example: "db1.cluster.example.com" gives domain "example.com" and the allowed
            // pattern "*.example.com".
            return credential.withMechanismProperty("ALLOWED_HOSTS", List.of("*." + domainName));
        }
    }

    public String resolveServerHost(ConnectionConfig c) {
        // Any type other than STANDALONE and REPLICA_SET falls through to the SRV host; a null
        // result from any branch raises the exception in withAllowedHosts.
        if (c.getReplicaSetType() == ReplicaSetType.STANDALONE) {
            return c.getServerAddress().getHost();
        } else if (c.getReplicaSetType() == ReplicaSetType.REPLICA_SET) {
            return resolveReplicaHost(c);
        } else {
            return c.getSrvHost();
        }
    }

    public String extractDomain(String serverName) {
        try {
            // At least two dot-separated labels of letters, digits and hyphens are required, so
            // "localhost", "host:27017" or "my_host.com" return null.
            if (StringUtils.isBlank(serverName) || !serverName.matches("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$")) {
                Logger.error("Not valid params: [" + serverName + "]");
                return null;
            }
            StringBuilder builder = new StringBuilder();
            String[] arr = serverName.split("\\.");
            // For "a.b.c" the builder becomes "c", then ".c", then "b.c".
            builder.append(arr[arr.length - 1]);
            builder.insert(0, ".");
            builder.insert(0, arr[arr.length - 2]);
            return builder.toString();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    private String resolveReplicaHost(ConnectionConfig c) {
        String host = c.getServerAddress().getHost();
        // A host containing "localhost" is replaced by the first replica set member's host; with
        // no members the result is null.
        if (!host.contains("localhost")) {
            return host;
        } else {
            List<ReplicaSetMember> members = c.getReplicaSetMembers();
            if (!members.isEmpty()) {
                return members.get(0).getHost();
            } else {
                return null;
            }
        }
    }

    public boolean isIpAddress(final String serverName) {
        return isIpv4Address(serverName) || isIpv6Address(serverName);
    }

    public boolean isIpv6Address(String ipAddress) {
        InetAddressValidator validator = InetAddressValidator.getInstance();
        return validator.isValidInet6Address(ipAddress);
    }

    public boolean isIpv4Address(String ipAddress) {
        InetAddressValidator validator = InetAddressValidator.getInstance();
        return validator.isValidInet4Address(ipAddress);
    }
}
