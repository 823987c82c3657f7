/*
 * Checks ShellToolExecutor and ToolArgsBuilder without a server: the tool's version taken from the
 * installed dump tool or from a version setting, the host, sign-in and TLS arguments built from
 * connection configs, and the parsing of dump and restore output lines into listener calls.
 * toolWith preloads ExecutableCache with an option set so the builder treats exactly those options
 * as supported. format turns each ToolArg into its command-line string through formatArg, so every
 * expected list reads as the tool would receive it.
 */
package app.cyretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.AuthMechanism;
import app.utils.connman.CaSource;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ReplicaSetType;
import app.utils.connman.server.ReplicaSetMember;
import stubs.tools.DumpToolStandIn;
import t3.utils.ToolArg;
import t3.utils.connman.version.ServerVersion;
import t3.utils.docsview.LogLevel;

class ShellToolExecutorTest {

    @Test
    void theToolsOptionsAndVersionAreReadFromTheToolAndItsArgumentsBuiltFromTheConnection(@TempDir Path folder) throws Exception {
        String tool = DumpToolStandIn.install(folder).toString();
        // "Auto-detect" makes the executor ask the tool itself, which reports 100.9.4.
        ShellToolExecutor executor = ShellToolExecutor.create(tool, "Auto-detect");
        assertEquals(ServerVersion.of(100, 9, 4), executor.getToolVersion());
        // A version setting without a patch number reads as patch 0, e.g. "version 100.5" gives
        // 100.5.0.
        assertEquals(ServerVersion.of(100, 5, 0), ShellToolExecutor.create(tool, "version 100.5").getToolVersion());
        // An older version is refused when the executor is created, with a message containing "not
        // supported".
        assertTrue(assertThrows(ToolException.class, () -> ShellToolExecutor.create(tool, "version 2.8")).getMessage()
                .contains("not supported"));
        // "--gzip" is not among the options this tool lists, so asking for it throws.
        assertThrows(UnsupportedOptionException.class, () -> executor.createArg("--gzip", null));

        ConnectionConfig config = new ConnectionConfig();
        config.setReplicaSetType(ReplicaSetType.REPLICA_SET);
        config.setReplicaSetName("rs0");
        config.setReplicaSetMembers(new ReplicaSetMember[] { new ReplicaSetMember("db1", 27017), new ReplicaSetMember("db2", 27018) });
        config.setAuthMode(AuthMechanism.SHA256);
        config.setUsername("ann");
        config.setPassword("se\"cret", true);
        // A replica set becomes one argument: the set name, a slash, then host:port of each member
        // joined by commas.
        assertEquals(List.of("--host=rs0/db1:27017,db2:27018"), hostArgs(executor, config));
        // SHA256 maps to SCRAM-SHA-256 with admin as the authentication database, and the password
        // with its quote character appears in the formatted argument unchanged.
        assertEquals(List.of("--authenticationDatabase=admin", "--authenticationMechanism=SCRAM-SHA-256", "--username=ann",
                "--password=se\"cret"), format(ToolArgsBuilder.buildAuthArgs(executor, config)));
        config.setAuthMode(AuthMechanism.LDAP);
        // LDAP signs in against $external with the PLAIN mechanism, keeping the same user name and
        // password.
        assertEquals(List.of("--authenticationDatabase=$external", "--authenticationMechanism=PLAIN", "--username=ann",
                "--password=se\"cret"), format(ToolArgsBuilder.buildAuthArgs(executor, config)));
        config.setAuthMode(AuthMechanism.NONE);
        // With no authentication no sign-in argument is built, even though a user name and
        // password are still set.
        assertEquals(List.of(), format(ToolArgsBuilder.buildAuthArgs(executor, config)));
        config.setReplicaSetType(ReplicaSetType.STANDALONE);
        // A standalone connection uses only the first member, here db1:27017.
        assertEquals(List.of("--host=db1:27017"), hostArgs(executor, config));
        // A tool without the TLS options cannot reach a server that needs them.
        config.setSslEnabled(true);
        // This executor lists no TLS options, so building TLS arguments for an SSL connection
        // throws rather than leaving them out.
        assertThrows(UnsupportedOptionException.class, () -> ToolArgsBuilder.buildTlsArgs(executor, config));
    }

    @Test
    void signInAndTlsArgumentsFollowTheMechanismAndTheTrustedCertificates(@TempDir Path folder) throws Exception {
        // Each tool is installed in its own subfolder, so the two executors have different paths
        // and can hold different option sets in the cache.
        ShellToolExecutor executor = toolWith(folder.resolve("a"), "--sslAllowInvalidCertificates");
        ConnectionConfig config = new ConnectionConfig();
        config.setUsername("CN=ann");
        config.setAuthMode(AuthMechanism.X509);
        // X509 gets no password argument, as none has been set yet, and the certificate subject is
        // passed as the user name.
        assertEquals(List.of("--authenticationDatabase=$external", "--authenticationMechanism=MONGODB-X509", "--username=CN=ann"),
                format(ToolArgsBuilder.buildAuthArgs(executor, config)));
        config.setAuthMode(AuthMechanism.KERBEROS);
        // Kerberos also signs in against $external, with the GSSAPI mechanism.
        assertEquals(List.of("--authenticationDatabase=$external", "--authenticationMechanism=GSSAPI", "--username=CN=ann"),
                format(ToolArgsBuilder.buildAuthArgs(executor, config)));
        // Temporary AWS credentials: access key, secret key and session token.
        config.setAuthMode(AuthMechanism.MONGODB_AWS);
        config.setPassword("secret", true);
        config.setAwsSessionToken("token");
        // The session token is added after the password, and only for this mechanism.
        assertEquals(List.of("--authenticationDatabase=$external", "--authenticationMechanism=MONGODB-AWS", "--username=CN=ann",
                "--password=secret", "--awsSessionToken=token"), format(ToolArgsBuilder.buildAuthArgs(executor, config)));

        config.setSslEnabled(true);
        config.setCaSource(CaSource.FROM_FILE);
        config.setCaFile("/certs/ca.pem");
        config.setClientCertificateUsed(true);
        config.setClientCertificate("/certs/ann.pem");
        config.setPrivateKeyPassword("pem", true);
        // The order is --ssl, the CA file, then the client certificate file and its key password.
        assertEquals(List.of("--ssl", "--sslCAFile=/certs/ca.pem", "--sslPEMKeyFile=/certs/ann.pem", "--sslPEMKeyPassword=pem"),
                format(ToolArgsBuilder.buildTlsArgs(executor, config)));
        // Without the client certificate the lists below carry no PEM key arguments.
        config.setClientCertificateUsed(false);
        // The certificates that the JDK trusts, written to a file.
        config.setCaSource(CaSource.FROM_OS);
        List<String> os = format(ToolArgsBuilder.buildTlsArgs(executor, config));
        // The second argument names a CA file that the builder wrote itself, which must hold PEM
        // certificate text.
        assertTrue(os.get(1).startsWith("--sslCAFile="));
        assertTrue(Files.readString(Path.of(os.get(1).substring("--sslCAFile=".length()))).contains("BEGIN CERTIFICATE"));
        config.setCaSource(CaSource.ALLOW_INVALID);
        // Allowing invalid certificates uses the tool's own option for it, which this executor
        // lists.
        assertEquals(List.of("--ssl", "--sslAllowInvalidCertificates"), format(ToolArgsBuilder.buildTlsArgs(executor, config)));
        // A tool without that option is made insecure instead; seed lists get neither.
        assertEquals(List.of("--ssl", "--tlsInsecure"), format(ToolArgsBuilder.buildTlsArgs(toolWith(folder.resolve("b"), "--tlsInsecure"), config)));
        config.setReplicaSetType(ReplicaSetType.DNS_SEEDLIST);
        // A DNS seed list keeps only --ssl, dropping the invalid-certificate argument despite
        // ALLOW_INVALID.
        assertEquals(List.of("--ssl"), format(ToolArgsBuilder.buildTlsArgs(executor, config)));
    }

    /**
     * The dump tool stand-in, taken to list the sign-in and --ssl options and the given one in its help.
     */
    private static ShellToolExecutor toolWith(Path folder, String option) throws Exception {
        // The subfolder must exist before the tool can be installed into it.
        Files.createDirectories(folder);
        String tool = DumpToolStandIn.install(folder).toString();
        // Preloading the cache for this path makes these the tool's options, so only the given
        // extra one differs between the two tools.
        ExecutableCache.getInstance().putOptions(tool, Set.of("--host", "--authenticationDatabase", "--authenticationMechanism",
                "--username", "--password", "--awsSessionToken", "--ssl", "--sslCAFile", "--sslPEMKeyFile", "--sslPEMKeyPassword", option));
        // An explicit version setting is given, so the version read is fixed at 100.9.4.
        return ShellToolExecutor.create(tool, "100.9.4");
    }

    @Test
    void dumpAndRestoreOutputLinesBecomeProgressErrorsAndMessages() {
        List<String> dump = new ArrayList<>();
        DumpOutputListener dumpListener = new DumpOutputListener() {
            public void onFileWritten(String db, String collection, String message, Optional<String> path) {
                dump.add("file " + db + "." + collection + " " + path.orElse(""));
            }

            public void onProgress(String db, String collection, long done, long total) {
                dump.add("progress " + db + "." + collection + " " + done + "/" + total);
            }

            public void onError(String error) {
                dump.add("error " + error);
            }

            public void onDumpSummary(String db, String collection, String message, long numOfDocs) {
                dump.add("summary " + numOfDocs);
            }

            public void onUnrecognized(String message) {
                dump.add("other " + message);
            }

            public void onUsersRoles(String db) {
                dump.add("users " + db);
            }

            public void onDocCount(String db, String collection, long numberOfDocument) {
                dump.add("count " + numberOfDocument);
            }

            public void onDone(String db, String collection, long done) {
                dump.add("done " + done);
            }
        };
        // Each line is a timestamp, a tab, then the tool's message. Both "writing" lines report
        // the path after " to ", the bar's 101/250 becomes done and total with the percentage
        // ignored, a singular "(1 document)" still parses as 1, the users line names its database,
        // "Failed: " is stripped from errors, an empty message produces no call, and a line
        // without a tab is passed on whole as unrecognized. None of these lines calls onDocCount
        // or onDone.
        for (String line : List.of("2024-05-01T10:00:00.000+0000\twriting shop.orders to dump/shop/orders.bson",
                "2024-05-01T10:00:00.000+0000\twriting shop.orders metadata to dump/shop/orders.metadata.json",
                "2024-05-01T10:00:01.000+0000\t[##########..............]  shop.orders  101/250  (40.4%)",
                "2024-05-01T10:00:02.000+0000\tdone dumping shop.orders (1 document)",
                "2024-05-01T10:00:02.000+0000\tdumping users and roles for admin",
                "2024-05-01T10:00:02.000+0000\tFailed: error connecting to db server: no reachable servers",
                "2024-05-01T10:00:02.000+0000\t", "something else")) {
            ShellToolExecutor.parseLine(line, dumpListener);
        }
        assertEquals(List.of("file shop.orders dump/shop/orders.bson", "file shop.orders dump/shop/orders.metadata.json",
                "progress shop.orders 101/250", "summary 1", "users admin", "error error connecting to db server: no reachable servers",
                "other something else"), dump);

        List<String> restore = new ArrayList<>();
        MessageListener restoreListener = new MessageListener() {
            public void logMessage(String db, String collectionName, String message, LogLevel logLevel) {
                restore.add(db + "." + collectionName + ": " + message);
            }

            public void logProgress(String db, String collectionName, long current, long total) {
                restore.add("progress " + db + "." + collectionName + " " + current + "/" + total);
            }

            public void logError(String string) {
                restore.add("error " + string);
            }

            public void logFile(String db, String collection, String message, String filepath, String detail) {
                restore.add("file " + filepath);
            }

            public void log(String s, LogLevel logLevel) {
                restore.add(logLevel + " " + s);
            }
        };
        // Restore progress is given in sizes that are converted to bytes with a factor of 1024, so
        // 1.5KB becomes 1536 and 6.0KB becomes 6144. The finished and no-indexes lines become
        // messages for the collection named in them, "Failed: " is stripped before logError, and a
        // plain "done" is logged at NORMAL level.
        for (String line : List.of("2024-05-01T10:00:00.000+0000\t[#####...................]  shop.orders  1.5KB/6.0KB  (25.0%)",
                "2024-05-01T10:00:01.000+0000\tfinished restoring shop.orders (3 documents, 1 failures)",
                "2024-05-01T10:00:01.000+0000\tno indexes to restore for collection shop.orders",
                "2024-05-01T10:00:01.000+0000\tFailed: shop.orders: error creating collection",
                "2024-05-01T10:00:01.000+0000\tdone")) {
            ShellToolExecutor.parseRestoreLine(line, restoreListener);
        }
        assertEquals(List.of("progress shop.orders 1536/6144", "shop.orders: finished restoring shop.orders (3 documents, 1 failures)",
                "shop.orders: no indexes to restore for collection shop.orders", "error shop.orders: error creating collection",
                "NORMAL done"), restore);
    }

    private static List<String> hostArgs(ShellToolExecutor executor, ConnectionConfig config) {
        // The host arguments are the second element of the pair buildHostArgs returns, cast to a
        // list of ToolArg.
        return format((List<ToolArg>) ToolArgsBuilder.buildHostArgs(executor, config, false).getSecond());
    }

    private static List<String> format(List<ToolArg> args) {
        return args.stream().map(ToolArgsBuilder::formatArg).collect(Collectors.toList());
    }
}
