/*
 * Converts between MongoDB connection strings and ConnectionConfig objects in both directions.
 * parseUri lets the driver's ConnectionString validate the text and supply credentials, TLS flags
 * and the replica set name, reads standard hosts from the raw text through splitHosts, and returns
 * the options outside KEPT_OPTIONS. Every public build path ends in the private build, which
 * writes the scheme, user info, hosts, path and options. authModeOf and mechanismOf map between
 * driver mechanism names and AuthMechanism.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.mongodb.ConnectionString;
import com.mongodb.MongoCredential;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;

import app.utils.connman.server.ReplicaSetMember;
import app.utils.connman.server.ServerDescriptionException;

/**
 * Reads connection URIs (mongodb:// and mongodb+srv://) into configs and writes configs as URIs.
 */
public final class ConnectionUriBuilder {
    private static final String SCHEME = "mongodb://";
    private static final String SRV_SCHEME = "mongodb+srv://";

    /**
     * The URI options that a config keeps; any other option of a parsed URI is reported back.
     */
    private static final Set<String> KEPT_OPTIONS = Set.of("replicaset", "authsource", "authmechanism", "ssl", "tls",
            "tlsallowinvalidhostnames", "sslinvalidhostnamesallowed", "appname", "directconnection");

    /**
     * Has only static methods and cannot be instantiated.
     */
    private ConnectionUriBuilder() {
    }

    /**
     * @return the config the URI describes, and the URI's options that the config does not keep
     * @throws ServerDescriptionException when the URI or one of its hosts is not valid
     */
    public static Pair<ConnectionConfig, List<String>> parseUri(String uri) throws ServerDescriptionException {
        final ConnectionString connectionString;
        try {
            // The driver rejects malformed text with IllegalArgumentException, rethrown as the
            // declared ServerDescriptionException.
            connectionString = new ConnectionString(uri.trim());
        } catch (IllegalArgumentException e) {
            throw new ServerDescriptionException(e.getMessage(), e);
        }

        final ConnectionConfig config = new ConnectionConfig();
        if (connectionString.isSrvProtocol()) {
            config.setConnectionType(ConnectionType.SRV);
            config.setReplicaSetType(ReplicaSetType.DNS_SEEDLIST);
            // An SRV URI names a single seed host, which is stored in place of member addresses.
            config.setSrvHost(connectionString.getHosts().get(0));
        } else {
            final List<ReplicaSetMember> members = new ArrayList<>();
            // Each host must parse as a ReplicaSetMember, or the whole parse fails.
            for (String host : splitHosts(uri)) {
                members.add(ReplicaSetMember.parse(host));
            }
            config.setReplicaSetMembers(members.toArray(new ReplicaSetMember[0]));
            config.setReplicaSetType(connectionString.getRequiredReplicaSetName() != null || members.size() > 1
                    ? ReplicaSetType.REPLICA_SET : ReplicaSetType.STANDALONE);
        }
        // Stores "" rather than null when the URI has no replicaSet option.
        config.setReplicaSetName(Strings.nullToEmpty(connectionString.getRequiredReplicaSetName()));
        config.setName(connectionString.getHosts().get(0));

        final MongoCredential credential = connectionString.getCredential();
        if (credential != null) {
            config.setAuthMode(authModeOf(credential.getMechanism()));
            config.setUsername(credential.getUserName());
            config.setDatabase(credential.getSource());
            if (credential.getPassword() != null) {
                // The driver keeps the password as a char array, so it is copied into a String
                // here.
                config.setPassword(new String(credential.getPassword()), true);
            }
        }
        // The driver returns null for an unset option, and comparing against TRUE reads null as
        // false.
        config.setSslEnabled(Boolean.TRUE.equals(connectionString.getSslEnabled()));
        config.setAllowInvalidHostnames(Boolean.TRUE.equals(connectionString.getSslInvalidHostnameAllowed()));

        final List<String> ignored = new ArrayList<>();
        final int query = uri.indexOf('?');
        if (query >= 0) {
            // Options split on '&' or ';'. For "?replicaSet=rs&w=majority", the key is compared in
            // lower case, so "replicaSet=rs" is kept and "w=majority" is returned as ignored.
            // Empty segments such as "&&" are skipped.
            for (String option : uri.substring(query + 1).split("[&;]")) {
                final String key = StringUtils.substringBefore(option, "=");
                if (!key.isEmpty() && !KEPT_OPTIONS.contains(key.toLowerCase(Locale.ROOT))) {
                    ignored.add(option);
                }
            }
        }
        return Pair.create(config, ignored);
    }

    private static AuthMechanism authModeOf(String mechanism) {
        // A credential without an explicit mechanism, and any unknown name, maps to SHA256.
        if (mechanism == null) {
            return AuthMechanism.SHA256;
        }
        switch (mechanism) {
            case "SCRAM-SHA-1":
                return AuthMechanism.SHA1;
            case "MONGODB-X509":
                return AuthMechanism.X509;
            case "PLAIN":
                return AuthMechanism.LDAP;
            case "GSSAPI":
                return AuthMechanism.KERBEROS;
            case "MONGODB-AWS":
                return AuthMechanism.MONGODB_AWS;
            case "MONGODB-OIDC":
                return AuthMechanism.MONGODB_OIDC;
            default:
                return AuthMechanism.SHA256;
        }
    }

    /**
     * Inverse of authModeOf; SHA256 and every unlisted mode, NONE included, give "SCRAM-SHA-256".
     */
    private static String mechanismOf(AuthMechanism mode) {
        switch (mode) {
            case SHA1:
                return "SCRAM-SHA-1";
            case X509:
                return "MONGODB-X509";
            case LDAP:
                return "PLAIN";
            case KERBEROS:
                return "GSSAPI";
            case MONGODB_AWS:
                return "MONGODB-AWS";
            case MONGODB_OIDC:
                return "MONGODB-OIDC";
            default:
                return "SCRAM-SHA-256";
        }
    }

    /**
     * The hosts of a URI as written in it, e.g. ["a:27017", "b"] for "mongodb://u@a:27017,b/db".
     */
    public static List<String> splitHosts(String uri) {
        String rest = uri.trim();
        rest = StringUtils.removeStartIgnoreCase(rest, SRV_SCHEME);
        rest = StringUtils.removeStartIgnoreCase(rest, SCHEME);
        rest = StringUtils.substringAfterLast("@" + StringUtils.substringBefore(rest, "/"), "@");
        rest = StringUtils.substringBefore(rest, "?");
        return Arrays.stream(rest.split(",")).map(String::trim).filter(h -> !h.isEmpty()).collect(Collectors.toList());
    }

    /**
     * The URI of a config.
     *
     * @param includeParameters with the options (replica set, sign-in, TLS, application name)
     * @param withPath          with the sign-in database as the path
     * @param qualifyParent     names the application after the parent folder and the connection
     * @param includeSecrets    with the password
     */
    public static String build(ConnectionConfig config, Function<UUID, ConnectionConfig> findConfig, boolean includeParameters,
                               boolean withPath, boolean qualifyParent, boolean includeSecrets) {
        // The single-config form always URL-encodes the user name and password.
        return build(config, findConfig, includeParameters, withPath, qualifyParent, includeSecrets, true);
    }

    /**
     * The URIs of several configs, one a line, or on one line with inline.
     *
     * @param encode        whether user names and passwords are URL-encoded
     * @param passwordGuard leaves the passwords out
     */
    public static String build(Collection<ConnectionConfig> configs, Function<UUID, ConnectionConfig> findConfig, boolean includePath,
                               boolean encode, boolean passwordGuard, boolean inline) {
        // Each URI includes its options but is never named after its parent; passwords are
        // included unless passwordGuard is set.
        return configs.stream()
                .map(c -> build(c, findConfig, true, includePath, false, !passwordGuard, encode))
                .collect(Collectors.joining(inline ? ", " : "\n"));
    }

    private static String build(ConnectionConfig config, Function<UUID, ConnectionConfig> findConfig, boolean includeParameters,
                                boolean withPath, boolean qualifyParent, boolean includeSecrets, boolean encode) {
        final boolean srv = config.getConnectionType() == ConnectionType.SRV;
        // Without a user name, no user info is written, but X509 and OIDC still get their auth
        // options below.
        final boolean auth = config.getAuthMode() != AuthMechanism.NONE && !config.getUsername().isEmpty();
        final StringBuilder uri = new StringBuilder(srv ? SRV_SCHEME : SCHEME);
        if (auth) {
            uri.append(encode ? encode(config.getUsername()) : config.getUsername());
            // With no password, the ':' is left out too, giving "user@host".
            if (includeSecrets && !config.getPassword().isEmpty()) {
                uri.append(':').append(encode ? encode(config.getPassword()) : config.getPassword());
            }
            uri.append('@');
        }
        uri.append(String.join(",", config.getHosts()));
        uri.append('/');
        if (withPath && auth) {
            uri.append(config.getDatabase());
        }

        if (includeParameters) {
            final List<String> options = new ArrayList<>();
            // SRV configs parsed here have type DNS_SEEDLIST, so they never get a replicaSet
            // option.
            if (config.getReplicaSetType() == ReplicaSetType.REPLICA_SET && !Strings.isNullOrEmpty(config.getReplicaSetName())) {
                options.add("replicaSet=" + encode(config.getReplicaSetName()));
            }
            if (auth || config.getAuthMode() == AuthMechanism.X509 || config.getAuthMode() == AuthMechanism.MONGODB_OIDC) {
                // Option values are URL-encoded whatever the encode flag says.
                options.add("authSource=" + encode(config.getAuthDatabase()));
                options.add("authMechanism=" + mechanismOf(config.getAuthMode()));
            }
            if (config.isSslEnabled()) {
                options.add("tls=true");
                if (config.allowsInvalidHostnames()) {
                    options.add("tlsAllowInvalidHostnames=true");
                }
            }
            final ConnectionConfig parent = config.getParentId() == null ? null : findConfig.apply(config.getParentId());
            // With parent "Prod" and name "rs1", the option is "appName=Prod%2Frs1"; when
            // findConfig returns null, only the name is used.
            final String appName = qualifyParent && parent != null ? parent.getName() + "/" + config.getName() : config.getName();
            if (!Strings.isNullOrEmpty(appName)) {
                options.add("appName=" + encode(appName));
            }
            if (!options.isEmpty()) {
                uri.append('?').append(String.join("&", options));
            }
        }
        return uri.toString();
    }

    private static String encode(String text) {
        // URLEncoder writes a space as '+' but a literal '+' as "%2B", so replacing '+' affects
        // only spaces: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
