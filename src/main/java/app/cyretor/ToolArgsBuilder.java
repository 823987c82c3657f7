/*
 * Turns a ConnectionConfig into ToolArg lists for hosts, authentication and TLS/SSL, and formats
 * those args as command tokens. Each arg is made through the executor's createArg, so an option
 * missing from the executable's help output raises UnsupportedOptionException unless a method
 * catches it to try a fallback or log it. buildHostArgs can also open SSH tunnels. It rewrites the
 * host list to the local forwarded ports and returns a Runnable that closes those tunnels,
 * alongside the args.
 */
package app.cyretor;

import com.google.common.base.Strings;
import com.mongodb.AuthenticationMechanism;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.ToolArg;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ReplicaSetType;
import app.utils.connman.server.ReplicaSetMember;
import t3.utils.connman.service.ConnectionService;
import t3.utils.ssh.SshTunnelException;
import t3.utils.ssh.SshTunnel;

public class ToolArgsBuilder {

    /**
     * Adds the options for the host(s) to connect to.
     *
     * @param executor   the tool executor
     * @param config     the connection configuration
     * @param singleHost whether only the first host should be used
     * @return a pair of a runnable that closes any opened SSH tunnels and the list of arguments to append to the mongo
     * tool command.
     */
    static Pair buildHostArgs(CyreTorExecutor executor, ConnectionConfig config, boolean singleHost)
            throws ToolException {
        final List<ToolArg> options = new ArrayList<>();

        // Collect the members to connect to
        List<ReplicaSetMember> membersList = new ArrayList<>();

        // Standalone connections use the single server address, and DNS seedlist connections
        // resolve their hosts through ConnectionService when this runs. Sharded clusters and every
        // other type use the configured replica set members.
        switch (config.getReplicaSetType()) {
            case STANDALONE:
                membersList.add(config.getServerAddress());
                break;
            case SHARDED_CLUSTER:
                membersList = config.getReplicaSetMembers();
                break;
            case DNS_SEEDLIST:
                List<ServerAddress> hosts = ConnectionService.resolveServerAddresses(config);
                for (ServerAddress serverAddress : hosts) {
                    membersList.add(new ReplicaSetMember(serverAddress.getHost(), serverAddress.getPort()));
                }
                break;
            default:
                membersList = config.getReplicaSetMembers();
                break;
        }
        // Only the first member is kept. An empty member list makes get(0) throw here.
        if (singleHost) {
            membersList = Collections.singletonList(membersList.get(0));
        }

        // The no-op default means the returned pair always holds a runnable, even when no tunnel
        // is opened.
        Runnable shutdownPortForwarding = () -> {
        };
        if (config.usesSshTunnel()) {
            List<SshTunnel> tunnelSpecs;
            try {
                tunnelSpecs = ConnectionService.openTunnels(config, membersList);
            } catch (SshTunnelException ssh) {
                throw new ToolException("SSH tunnel could not be created to any server", ssh);
            }
            // Failing to open a tunnel, whether by exception or by getting an empty list, ends the
            // build, because the tool would have no reachable host.
            if (tunnelSpecs.isEmpty()) {
                throw new ToolException("SSH tunnel could not be created to any server");
            }
            shutdownPortForwarding = () -> tunnelSpecs.forEach(tunnelSpec -> {
                try {
                    tunnelSpec.close();
                } catch (IOException e) {
                    Logger.debug(e);
                }
            });
            // Each tunnel becomes a localhost member on its local port. The host list then follows
            // the opened tunnels, not the original members.
            membersList = tunnelSpecs.stream().map(tunnelSpec -> new ReplicaSetMember("localhost", tunnelSpec.getLocalPort())).collect(Collectors.toList());
        }
        // A non-empty name is prefixed to the host list. For example, "rs0" with two members gives
        // "rs0/h1:27017,h2:27018".
        String replicaSetName = "";
        if (config.getReplicaSetType().isReplicaSet()) {
            replicaSetName = config.getReplicaSetName();
        } else if (config.getReplicaSetType().isDNSSeedlist()) {
            replicaSetName = config.getSeedlistServer();
        }

        // Load-balanced seedlist connections pass a single SRV connection string through --uri
        // instead of a host list.
        if (config.getReplicaSetType() == ReplicaSetType.DNS_SEEDLIST
                && config.getClusterConnectionMode() == ClusterConnectionMode.LOAD_BALANCED) {
            options.add(executor.createArg("--uri", "mongodb+srv://" + config.getSrvHost()));
        } else {
            String hosts = "";
            if (!replicaSetName.isEmpty()) {
                hosts += replicaSetName + "/";
            }
            hosts += String.join(",", membersList.stream().map(ReplicaSetMember::getHostAndPort).collect(Collectors.toList()));
            options.add(executor.createFlagArg(ToolFlag.HOST, hosts));
        }
        // The raw Pair holds the tunnel-closing Runnable first and the ToolArg list second.
        return new Pair(shutdownPortForwarding, options);
    }

    /**
     * Adds the options for the authentication details of the connection, if supplied.
     *
     * @param executor the tool executor
     * @param config   the connection configuration
     * @return a list of arguments to append to the mongo tool command.
     */
    static List buildAuthArgs(CyreTorExecutor executor, ConnectionConfig config) {
        final List<ToolArg> options = new ArrayList<>();
        final String authDatabase = config.getAuthDatabase();
        if (!authDatabase.isEmpty()) {
            options.add(executor.createFlagArg(ToolFlag.AUTHENTICATION_DATABASE, authDatabase));
        }
        String mechanism;
        // Each supported auth mode is mapped to the driver's mechanism name. Any other mode leaves
        // the mechanism empty, so only the authentication database arg, if any, is produced.
        switch (config.getAuthMode()) {
            case X509:
                mechanism = AuthenticationMechanism.MONGODB_X509.getMechanismName();
                break;
            case LDAP:
                mechanism = AuthenticationMechanism.PLAIN.getMechanismName();
                break;
            case KERBEROS:
                mechanism = AuthenticationMechanism.GSSAPI.getMechanismName();
                break;
            case SHA1:
                mechanism = AuthenticationMechanism.SCRAM_SHA_1.getMechanismName();
                break;
            case SHA256:
                mechanism = AuthenticationMechanism.SCRAM_SHA_256.getMechanismName();
                break;
            case MONGODB_AWS:
                mechanism = AuthenticationMechanism.MONGODB_AWS.getMechanismName();
                break;
            default:
                mechanism = "";
        }
        if (!mechanism.isEmpty()) {
            final var userName = config.getUsername();
            options.add(executor.createFlagArg(ToolFlag.AUTHENTICATION_MECHANISM, mechanism));
            // A password is added only after a non-empty username, and only when the config has a
            // password.
            if (!userName.isEmpty()) {
                options.add(executor.createFlagArg(ToolFlag.USERNAME, userName));
                if (config.hasPassword()) {
                    options.add(executor.createFlagArg(ToolFlag.PASSWORD, config.getPasswordSecret().reveal()));
                }
            }

            final String awsSessionToken = config.getAwsSessionToken();
            // The session token is passed as a flag here. startProcess also puts it in the child's
            // environment under the same condition.
            if (AuthMechanism.MONGODB_AWS.equals(config.getAuthMode()) && !Strings.isNullOrEmpty(awsSessionToken)) {
                options.add(executor.createFlagArg(ToolFlag.AWS_SESSION_TOKEN, awsSessionToken));
            }
        }
        return options;
    }

    /**
     * Adds the options for the SSL details of the connection, if supplied.
     *
     * @param executor the tool executor
     * @param config   the connection configuration
     * @return a list of arguments to append to the mongo tool command.
     */
    static List buildTlsArgs(CyreTorExecutor executor, ConnectionConfig config) {
        final List<ToolArg> options = new ArrayList<>();
        if (config.isSslEnabled()) {
            // A legacy executor that reports legacy TLS as unsupported gets no TLS/SSL args.
            // Otherwise it gets TLS-style flags only when isLegacyShellTls is true and the version
            // is at least 4.2.0, and SSL-style flags in every other case. Non-legacy executors
            // always get SSL-style flags.
            if (executor instanceof LegacyToolExecutor) {
                LegacyToolExecutor legacyExecutor = (LegacyToolExecutor) executor;
                if (!legacyExecutor.isLegacyTlsUnsupported()) {
                    if (legacyExecutor.isLegacyShellTls() && executor.isVersionAtLeast(4, 2, 0)) {
                        options.addAll(buildTlsOptions(executor, config));
                    } else {
                        options.addAll(buildSslOptions(executor, config));
                    }
                }
            } else {
                options.addAll(buildSslOptions(executor, config));
            }

        }
        return options;
    }

    private static List buildTlsOptions(CyreTorExecutor executor, ConnectionConfig config) {
        final List<ToolArg> options = new ArrayList<>();
        options.add(executor.createFlagArg(ToolFlag.TLS));

        // When the CA comes from a file or the OS store, a CA file is passed. Any other source
        // falls through to allowing invalid certificates.
        switch (config.getCaSource()) {
            case FROM_FILE:
                options.add(executor.createFlagArg(ToolFlag.TLS_CA_FILE, config.getCaFile()));
                break;
            case FROM_OS:
                try {
                    final String s = config.getOsCertificatePath();
                    Logger.debug("Using certificate extracted from OS store: {0}", s);
                    options.add(executor.createFlagArg(ToolFlag.TLS_CA_FILE, s));
                } catch (IOException e) {
                    Logger.error(e, "Failed to extract certificate into temporary file");
                }
                break;
            default:
                // An unsupported invalid-certificate option is only logged, so the tool still runs
                // without it.
                try {
                    options.add(executor.createFlagArg(ToolFlag.TLS_ALLOW_INVALID_CERTIFICATES));
                } catch (UnsupportedOptionException t) {
                    Logger.warn(t);
                }
                break;
        }

        if (config.allowsInvalidHostnames()) {
            try {
                options.add(executor.createFlagArg(ToolFlag.TLS_ALLOW_INVALID_HOSTNAMES));
            } catch (UnsupportedOptionException t) {
                Logger.warn(t);
            }
        }

        // The key password is used only together with a non-empty key file.
        final String keyFile = config.getKeyFile();
        if (!Strings.isNullOrEmpty(keyFile)) {
            options.add(executor.createFlagArg(ToolFlag.TLS_CERTIFICATE_KEY_FILE, keyFile));
            if (config.hasKeyPassword()) {
                options.add(executor.createFlagArg(ToolFlag.TLS_CERTIFICATE_KEY_FILE_PASSWORD, config.getKeyPassword().reveal()));
            }
        }
        return options;
    }

    private static List buildSslOptions(CyreTorExecutor executor, ConnectionConfig config) {
        final List<ToolArg> options = new ArrayList<>();
        options.add(executor.createFlagArg(ToolFlag.SSL));

        switch (config.getCaSource()) {
            case FROM_FILE:
                options.add(executor.createFlagArg(ToolFlag.SSL_CA_FILE, config.getCaFile()));
                break;
            case FROM_OS:
                try {
                    final String s = config.getOsCertificatePath();
                    Logger.debug("Using certificate extracted from OS store: {0}", s);
                    options.add(executor.createFlagArg(ToolFlag.SSL_CA_FILE, s));
                } catch (IOException e) {
                    Logger.error(e, "Failed to extract certificate into temporary file");
                }
                break;
            default:
                if (executor instanceof ShellToolExecutor
                        && config.getReplicaSetType().isDNSSeedlist()
                        || executor instanceof ShellToolExecutor
                        && config.getReplicaSetType().isDNSSeedlist()) {
                    // Shell and dump tools get no invalid-certificate option for DNS seedlist connections.
                    break;
                }
                // The fallback order is the SSL invalid-certificate flag, then TLS_INSECURE. If
                // neither is supported, both exceptions are logged and no certificate-relaxing arg
                // is added.
                try {
                    options.add(executor.createFlagArg(ToolFlag.SSL_ALLOW_INVALID_CERTIFICATES));
                } catch (UnsupportedOptionException t) {
                    try {
                        options.add(executor.createFlagArg(ToolFlag.TLS_INSECURE));
                        Logger.info(String.format("Using %s option to execute %s", ToolFlag.TLS_INSECURE.getFlag(), executor
                                .getClass()
                                .getSimpleName()
                                .toLowerCase()));
                    } catch (UnsupportedOptionException t2) {
                        Logger.warn(t);
                        Logger.warn(t2);
                    }

                }
                break;
        }

        if (config.allowsInvalidHostnames()) {
            try {
                options.add(executor.createFlagArg(ToolFlag.SSL_ALLOW_INVALID_HOSTNAMES));
            } catch (UnsupportedOptionException sslHostnames) {
                // If hostnames cannot be relaxed with the SSL flag, TLS_INSECURE is used instead.
                // The name check stops it from being added a second time when the certificate step
                // already added it.
                try {
                    final ToolArg tlsInsecure = executor.createFlagArg(ToolFlag.TLS_INSECURE);
                    if (!options.stream()
                            .map(ToolArg::getName)
                            .anyMatch(s -> ToolFlag.TLS_INSECURE.getFlag().equals(s))) {
                        options.add(tlsInsecure);
                        Logger.info(String.format("Using %s option to execute %s", ToolFlag.TLS_INSECURE.getFlag(), executor
                                .getClass()
                                .getSimpleName()
                                .toLowerCase()));
                    }

                } catch (UnsupportedOptionException t) {
                    Logger.warn(sslHostnames);
                    Logger.warn(t);
                }
            }
        }

        final String keyFile = config.getKeyFile();
        if (!Strings.isNullOrEmpty(keyFile)) {
            options.add(executor.createFlagArg(ToolFlag.SSL_PEM_KEY_FILE, keyFile));
            if (config.hasKeyPassword()) {
                options.add(executor.createFlagArg(ToolFlag.SSL_PEM_KEY_PASSWORD, config.getKeyPassword().reveal()));
            }
        }
        return options;
    }

    /**
     * A valued arg becomes one "name=value" token, for example ("--host", "a:1") gives
     * "--host=a:1". A flag without a value becomes its name alone.
     */
    static String formatArg(final ToolArg arg) {
        if (arg.hasValue()) {
            // One token, handed to the tool as it is (buildProcessBuilder quotes it where needed).
            return arg.getName() + "=" + arg.getValue();
        } else {
            return arg.getName();
        }
    }

    /**
     * Each arg becomes separate tokens, name first and then the value if one is present. For
     * example, ("--port", "27017") and ("--ssl", no value) give ["--port", "27017", "--ssl"]. The
     * starting capacity of twice the arg count is the largest size the list can reach.
     */
    static List<String> flattenArgs(final List<ToolArg> args) {
        final List<String> flattenedArgs = new ArrayList<>(args.size() * 2);
        args.forEach(arg -> {
            flattenedArgs.add(arg.getName());
            if (arg.hasValue()) {
                flattenedArgs.add(arg.getValue());
            }
        });
        return flattenedArgs;
    }

}
