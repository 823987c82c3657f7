/*
 * Parses the command line against the options each subclass registers and answers help and
 * version. Otherwise it builds driver settings from --uri or --host plus any credentials, opens
 * one client and passes it to the subclass's run. Any exception becomes a "Failed:" line and exit
 * status 1.
 */
package stubs.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * Stand-in for the MongoDB database tools (mongodump, mongorestore), which no package registry
 * serves: the common part of the two. Like the real tools it takes "--name=value" options, answers
 * "--help" and "--version", connects with the driver to the server named by --host or --uri, and
 * prints timestamped progress lines. The stubs/bin scripts start it; {@link #install} writes such
 * a script for the running JVM (tests).
 */
abstract class ToolStandIn {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final String name;
    private final Map<String, String> descriptions = new LinkedHashMap<>();
    final Map<String, String> options = new LinkedHashMap<>();

    ToolStandIn(String name) {
        this.name = name;
        option("help", "print usage");
        option("version", "print the tool version and exit");
        option("host", "mongodb host to connect to (setname/host1,host2 for replica sets)");
        option("uri", "mongodb uri connection string");
        option("username", "username for authentication");
        option("password", "password for authentication");
        option("authenticationDatabase", "database that holds the user's credentials");
        option("authenticationMechanism", "authentication mechanism to use");
    }

    final void option(String option, String description) {
        descriptions.put(option, description);
    }

    /**
     * Does the tool's work with the parsed options.
     */
    abstract void run(MongoClient client) throws Exception;

    final void start(String[] args) {
        for (String arg : args) {
            // Only the "--name=value" form is accepted here, whereas the real tools also take
            // "--name value" and short flags.
            String[] parts = arg.replaceFirst("^--", "").split("=", 2);
            if (!arg.startsWith("--") || !descriptions.containsKey(parts[0])) {
                System.out.println("error parsing command line options: unknown option " + arg);
                System.exit(3);
            }
            options.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        if (options.containsKey("help")) {
            System.out.println("Usage:\n  " + name + " <options>\n\noptions:");
            descriptions.forEach((option, description) -> System.out.printf("      --%-40s %s%n",
                    option.equals("help") || option.equals("version") ? option : option + "=<value>", description));
            return;
        }
        if (options.containsKey("version")) {
            System.out.println(name + " version: 100.9.4");
            return;
        }
        try (MongoClient client = MongoClients.create(settings())) {
            run(client);
        } catch (Exception e) {
            line("Failed: " + e.getMessage());
            System.exit(1);
        }
    }

    private MongoClientSettings settings() {
        MongoClientSettings.Builder builder = MongoClientSettings.builder();
        if (options.containsKey("uri")) {
            builder.applyConnectionString(new ConnectionString(options.get("uri")));
        } else {
            String[] host = options.getOrDefault("host", "localhost:27017").split("/", 2);
            List<ServerAddress> servers = new ArrayList<>();
            for (String server : host[host.length - 1].split(",")) {
                String[] hostAndPort = server.split(":");
                servers.add(new ServerAddress(hostAndPort[0], hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 27017));
            }
            builder.applyToClusterSettings(cluster -> {
                cluster.hosts(servers);
                if (host.length > 1) {
                    cluster.requiredReplicaSetName(host[0]);
                }
            });
        }
        if (options.containsKey("username")) {
            String user = options.get("username");
            String source = options.getOrDefault("authenticationDatabase", "admin");
            // A missing --password gives an empty one here, whereas the real tools prompt for it.
            char[] password = options.getOrDefault("password", "").toCharArray();
            String mechanism = options.getOrDefault("authenticationMechanism", "");
            builder.credential(mechanism.equals("SCRAM-SHA-1") ? MongoCredential.createScramSha1Credential(user, source, password)
                    : mechanism.equals("SCRAM-SHA-256") ? MongoCredential.createScramSha256Credential(user, source, password)
                    : mechanism.equals("PLAIN") ? MongoCredential.createPlainCredential(user, source, password)
                    : MongoCredential.createCredential(user, source, password));
        }
        return builder.build();
    }

    /**
     * Prints a log line the way the tools do: a timestamp, a tab, the message.
     */
    static void line(String message) {
        // This writes to standard output, whereas the real tools write their log and progress
        // lines to standard error.
        System.out.println(ZonedDateTime.now().format(TIMESTAMP) + "\t" + message);
    }

    /**
     * Prints a progress line: "[########................]  db.coll  12/24  (50.0%)".
     */
    static void progress(String namespace, String done, String total, double fraction) {
        int filled = (int) Math.round(fraction * 24);
        line(String.format(Locale.ROOT, "[%s%s]  %s  %s/%s  (%.1f%%)", "#".repeat(filled), ".".repeat(24 - filled), namespace,
                done, total, fraction * 100));
    }

    /**
     * Writes an executable script named after the tool into the folder, which starts the stand-in
     * with this JVM and its class path.
     */
    static Path install(Path folder, String tool, Class<?> standIn) throws IOException {
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        String classPath = List.of(System.getProperty("java.class.path").split(File.pathSeparator)).stream()
                .map(entry -> Paths.get(entry).toAbsolutePath().toString()).collect(Collectors.joining(File.pathSeparator));
        Path script = folder.resolve(tool);
        Files.writeString(script, "#!/bin/sh\nexec '" + java + "' -Dslf4j.internal.verbosity=ERROR -cp '" + classPath + "' "
                + standIn.getName() + " \"$@\"\n", StandardCharsets.UTF_8);
        script.toFile().setExecutable(true);
        return script;
    }
}
