package app.cyretor;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.utils.Platform;
import t3.utils.ToolArg;
import t3.utils.ToolOptions;
import t3.utils.AppDirectories;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionConfig;
import t3.utils.connman.version.ServerVersion;
import t3.utils.executable.ToolFactory;
import t3.utils.executable.ToolVersion;

/**
 * Base for running one command-line tool. The constructor checks the path, learns the tool's
 * options from its `--help` output (cached per path string) and settles its version. Subclasses
 * supply the base arguments and how arguments become tokens.
 */
public abstract class CyreTorExecutor implements ToolOptions {

    private static final List<Pattern> OPTION_PATTERNS = Arrays.asList(
            Pattern.compile("(^|\\s)--(?<option>\\w+)(=|\\s|,|$)"),
            Pattern.compile("(^|\\s)/(?<option>\\w{2,})(:|\\s|,|$)"));

    /**
     * The version requested in the configuration. Will be null or ToolVersion.AUTO if the version should be detected at
     * runtime, otherwise a user-defined string.
     */
    private final String requestedVersion;

    /**
     * The user-defined data.
     */
    protected final Map userData;

    /**
     * Names carry the "--" prefix added by parseOptions, even for "/" style options. Never empty
     * once construction succeeds.
     */
    private final Set<String> supportedOptions;

    /**
     * The path to the mongo executable. Will never be null.
     */
    private final Path executablePath;
    /**
     * Never null once construction succeeds: a bad requested string or a failed detection throws.
     */
    private final ServerVersion toolVersion;

    /**
     * Steps run in order: path checks, then options, then version, then the support check.
     * detectVersion and isVersionSupported are overridable and run here, before the subclass
     * constructor body, so overrides of them and of formatArgs must not depend on subclass fields.
     */
    protected CyreTorExecutor(String mongoExecutablePath, String requestedToolVersion) throws ToolException {
        // Check that a valid path to the mongo executable has been set.
        try {
            executablePath = Paths.get(mongoExecutablePath);
        } catch (InvalidPathException e) {
            throw new ToolException(mongoExecutablePath + " path is invalid: " + e.getMessage(), e);
        }
        if (!Files.exists(executablePath)) {
            throw new ToolException("File " + mongoExecutablePath + " could not be found");
        } else if (Files.isDirectory(executablePath)) {
            throw new ToolException(mongoExecutablePath + " is a directory, not a file");
        } else if (!Files.isExecutable(executablePath)) {
            throw new ToolException("File " + mongoExecutablePath + " is not executable");
        }

        this.requestedVersion = requestedToolVersion;

        // Now get the supported options.
        this.userData = new HashMap<>();
        final var cache = ExecutableCache.getInstance();
        // The cache key is the raw path string, so two spellings of the same file are each queried
        // once.
        if (!cache.hasOptions(mongoExecutablePath)) {
            final Set<String> queriedOptions = queryOptions(mongoExecutablePath);
            cache.putOptions(mongoExecutablePath, queriedOptions);
        }
        // The cached set is copied into an immutable set, so later cache changes do not show
        // through here.
        this.supportedOptions = new ImmutableSet.Builder<String>().addAll(cache.getOptions(mongoExecutablePath)).build();

        // If the returned options are empty, then the executable is not set correctly.
        if (this.supportedOptions.isEmpty()) {
            throw new ToolException(
                    "The executable '" + mongoExecutablePath + "' is invalid (does not support any options).");
        }
        // Null or the AUTO string means run the tool to detect the version. Any other string must
        // parse; it never falls back to detection.
        if (requestedToolVersion != null
                && !ToolVersion.AUTO.getVersionString().equals(requestedToolVersion)) {
            this.toolVersion = this.parseVersion(requestedToolVersion);
            if (this.toolVersion == null) {
                throw new ToolException("Failed to parse version string " + requestedToolVersion);
            }
            Logger.debug("Parsed version string {0} as {1}", requestedToolVersion, this.toolVersion);
        } else {
            this.toolVersion = this.detectVersion();
            Logger.debug("Read version {0}", this.toolVersion);
        }
        // Runs after toolVersion is set, so overrides may call getToolVersion.
        if (!isVersionSupported()) {
            throw new ToolException(String.format("CyreTorVersion %s of %s is not supported",
                    this.toolVersion, mongoExecutablePath));
        }
    }

    public String getRequestedVersion() {
        return this.requestedVersion;
    }

    // Tries strict parsing first, then falls back to loose parsing.
    protected ServerVersion parseVersion(String versionString) {
        ServerVersion result = ServerVersion.parseStrict(versionString);
        if (result == null)
            result = ServerVersion.parseLoose(versionString);
        return result;
    }

    /**
     * Returns true if the specified option is supported by the executable, false otherwise.
     *
     * @param option the option to check.
     * @return true if the specified option is supported by the executable, false otherwise
     */
    @Override
    public boolean supportsOption(String option) {
        return this.supportedOptions.contains(option);
    }

    @Override
    public Set<String> getSupportedOptions() {
        return this.supportedOptions;
    }

    /**
     * Starts an instance of this executable where the specified arguments are appended to the command that is run on the
     * server.
     *
     * @param config     the connection to connect to.
     * @param arguments  the custom arguments to append to the underlying shell command.
     * @return the mongo executable instance for this connection and arguments.
     * @throws IOException failed to execute the process for any reason
     */
    public final ToolProcess startProcessWithArgs(ConnectionConfig config, ToolArg... arguments) throws IOException {
        // No arguments gives an empty list rather than a zero-length array view.
        return this.startProcess(config, arguments.length > 0 ? Arrays.asList(arguments) : Collections.emptyList());
    }

    /**
     * Creates a new {@code ToolSession} with this executor.
     *
     * @param config the configuration to use to connect to the server.
     * @return a new session
     */
    public ToolSession createSession(ConnectionConfig config) {
        return new ToolSession(this, config);
    }

    @Override
    public Path getExecutablePath() {
        return executablePath;
    }

    public ServerVersion getToolVersion() {
        return this.toolVersion;
    }

    /**
     * Retrieves the data associated with the specified key.
     *
     * @param key the key to retrieve data for.
     * @return the data associated with key.
     */
    @Override
    public Object getUserData(String key) {
        return this.userData.get(key);
    }

    /**
     * Sets the data associated with the specified key.
     *
     * @param key  the key to associate data with.
     * @param data the data to associate with key.
     * @return the old value associated with key if it was set.
     */
    @Override
    public Object setUserData(String key, Object data) {
        return this.userData.put(key, data);
    }

    /**
     * Returns the set of keys that have data associated with them.
     *
     * @return the set of keys that have data associated with them.
     */
    @Override
    public Set getUserDataKeys() {
        return this.userData.keySet();
    }

    /**
     * Creates a command line argument with the given name and value. This method throws an UnsupportedOptionException if
     * the executable does not support the option.
     *
     * @param name  the name of the argument.
     * @param value the value of the argument.
     * @return the ToolArg instance
     * @throws UnsupportedOptionException if the arg is unsupported by the executable
     */
    public ToolArg createArg(String name, String value) {
        // The ToolArg is built first only so the exception can carry it. The name must match a
        // supported option exactly, including the leading "--".
        final var toolArg = new ToolArg(name, value);
        if (!supportsOption(name)) {
            throw new UnsupportedOptionException(toolArg, this.executablePath);
        }
        return toolArg;
    }

    public ToolArg createFlagArg(ToolFlag name, String value) {
        return createArg(name.getFlag(), value);
    }

    public ToolArg createFlagArg(ToolFlag name) {
        return createFlagArg(name, null);
    }

    /**
     * Checks the name again against this executor's options, so an argument taken from another
     * tool's executor may be rejected.
     */
    ToolArg cloneArg(ToolArg toolArg) {
        return this.createArg(toolArg.getName(), toolArg.getValue());
    }

    /**
     * Starts an instance of this executable where the specified arguments are appended to the command that is run on the
     * server.
     *
     * @param config    the connection to connect to.
     * @param arguments the custom arguments to append to the underlying shell command.
     * @return the mongo executable instance for this connection and arguments.
     * @throws ToolException failed to execute the process for any reason
     */
    ToolProcess startProcess(ConnectionConfig config, List<ToolArg> arguments) throws ToolException {
        // Base arguments come first, caller arguments after. The executable path is put ahead of
        // both in buildProcessBuilder.
        final var cmd = new ArrayList<>(this.getBaseArgs(config));
        cmd.addAll(arguments);
        final ProcessBuilder pb = this.createProcessBuilder(cmd);

        final var awsSessionToken = config.getAwsSessionToken();
        final var authMechanism = config.getAuthMode();
        // The session token goes into the environment only for MONGODB_AWS with a non-empty token.
        // buildAuthArgs also passes it as a flag.
        if (AuthMechanism.MONGODB_AWS.equals(authMechanism) && !Strings.isNullOrEmpty(awsSessionToken)) {
            pb.environment().put("AWS_SESSION_TOKEN", awsSessionToken);
        }

        return new ToolProcess(this, pb);
    }

    protected boolean isVersionSupported() throws ToolException {
        return true;
    }

    /**
     * Creates a ProcessBuilder for the shell with the given arguments.
     *
     * @param args the command line arguments for the shell.
     * @return the new ProcessBuilder object.
     */
    protected ProcessBuilder createProcessBuilder(List<ToolArg> args) {
        // A fresh list each call, because buildProcessBuilder appends into the list it is given.
        return this.buildProcessBuilder(new ArrayList<>(), args);
    }

    /**
     * Creates a ProcessBuilder for the shell from the given list of arguments. The ProcessBuilder is set to redirect
     * any error output to the standard output stream.
     *
     * @param cmd  list of tokens to which the executable path and the formatted arguments are appended.
     * @param args the command line arguments for the shell.
     * @return the new ProcessBuilder object.
     */
    protected final ProcessBuilder buildProcessBuilder(List<String> cmd, List<ToolArg> args) {
        // Tokens already in cmd stay ahead of the executable path, so callers can put a prefix
        // before the command.
        cmd.add(this.executablePath.toString());
        var formattedArgs = this.formatArgs(args);
        // On Windows, escape embedded quotes and wrap each token in quotes.
        if (Platform.isWindows()) {
            // Each run of backslashes directly before a quote is doubled and the quote becomes \".
            // Example: x\"y becomes x\\\"y, then "x\\\"y" once wrapped.
            formattedArgs = formattedArgs.stream().map(s -> s.replaceAll("((\\\\)*)[\"]", "$1$1\\\\\""))
                    .map(s -> "\"" + s + "\"").collect(Collectors.toList());
        }
        cmd.addAll(formattedArgs);

        // The command is copied, so later changes to cmd do not affect this builder.
        final ProcessBuilder toolPb = new ProcessBuilder(ImmutableList.copyOf(cmd));
        // Set the HOME environment variable in the child process.
        toolPb.environment().put("HOME", Paths
                .get(System.getProperty("user.home", AppDirectories.DEFAULT_HOME))
                .toAbsolutePath().toString());

        setLibraryPath(toolPb);

        // Stderr is merged into stdout, so readers of the process input stream see both in one
        // stream.
        return toolPb.redirectErrorStream(true);
    }

    /**
     * Returns the initial arguments (including any options) for the specified connection, not including the executable
     * path.
     *
     * @param config the connection to log into.
     * @return the base shell arguments.
     */
    protected abstract List<ToolArg> getBaseArgs(ConnectionConfig config);

    /**
     * Formats the specified list of shell arguments as shell command tokens, which can be quoted as required by sub
     * classes. It is assumed that the arguments are appended at the end of the command, and do not include the
     * executable path.
     *
     * @param args the ToolArgs to format.
     * @return the formatted command tokens
     */
    protected abstract List<String> formatArgs(List<ToolArg> args);

    /**
     * Get version number from any existing MongoDB tool executable.
     */
    public ServerVersion detectVersion() {
        // The version flag is built directly, not through createArg, so it is not checked against
        // the supported options. The first line that parses wins and the process is then
        // terminated. Reaching end of output with no version, or an IOException, throws
        // ToolException.
        try {
            final ProcessBuilder builder = this.createProcessBuilder(Collections
                    .singletonList(new ToolArg(ToolFlag.VERSION.getFlag(), null)));
            final var fullVersionProcess = new ToolProcess(this, builder);

            try (final var reader = new BufferedReader(
                    new InputStreamReader(fullVersionProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    final var result = this.parseVersion(line);
                    if (result != null) {
                        fullVersionProcess.terminate();
                        return result;
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(e, "Unable to find version");
        }
        throw new ToolException("could not detect software version of " + this.executablePath);
    }

    /**
     * Query the mongo CLI tool for its supported options and returns them as a {@link Set}. An exception will be thrown
     * on failure.
     * <p>
     * There is no guarantee on the return order of the method.
     *
     * @param path the path of the mongo tool to query.
     * @return the {@link Set} of supported options.
     * @throws ToolException If the mongo tool cannot be executed for any reason.
     */
    private static Set<String> queryOptions(final String path) throws ToolException {
        // Retries only when a run exits 0 but prints nothing: at most 5 more runs, 100 ms apart. A
        // timeout or non-zero exit throws at once without retrying.
        final int retryLimit = 5;
        List<String> output = runHelpCommand(path);

        // If the executable returns no output, implement a limited number of retries.
        for (int attempt = 1; output.isEmpty() && attempt <= retryLimit; attempt++) {
            try {
                Logger.error(
                        "MongoDB Shell help command returned no output. Retrying (" + attempt + "/" + retryLimit + ") ...");
                Thread.sleep(100);
                output = runHelpCommand(path);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Output still empty gives an empty set, which the constructor rejects as an invalid
        // executable.
        return parseOptions(output);
    }

    private static List<String> runHelpCommand(final String path) {
        final List<String> output = new ArrayList<>();
        int exitCode = 0;
        boolean finished;
        try {
            final Process process;

            // Runs the bare path rather than going through createProcessBuilder, so it works
            // before any instance exists. It gets no HOME override and no Windows quoting, but
            // does get the library path.
            final ProcessBuilder processBuilder = new ProcessBuilder(path, "--help");
            processBuilder.redirectErrorStream(true);
            setLibraryPath(processBuilder);
            process = processBuilder.start();

            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            final long start = System.currentTimeMillis();
            final long timeout = 10000;
            // The 10 s limit is checked only after a line arrives; readLine itself can block past
            // it. Lines after the limit are dropped.
            while ((line = reader.readLine()) != null && (System.currentTimeMillis() - start < timeout)) {
                output.add(line);
            }
            // Allows up to another 10 s for the process to exit. The exit code is read only if it
            // has finished.
            finished = process.waitFor(10000, TimeUnit.MILLISECONDS);
            if (finished) {
                exitCode = process.exitValue();
            }
            try {
                // Destroyed even after a normal exit; a failure here is only logged.
                process.destroy();
            } catch (Exception e) {
                Logger.warn(e);
            }
        } catch (Exception e) {
            Logger.warn(e,
                    "Encountered exception whilst attempting to determine supported options of shell executable '" + path
                            + "'.");
            throw new ToolException(e);
        }
        // A timeout is reported as such. A non-zero exit uses the captured output, joined with
        // '\n', as the message.
        if (!finished) {
            throw new ToolException("The executable '" + path + "' took too long to finish");
        }
        if (exitCode != 0) {
            throw new ToolException(StringUtils.join(output, '\n'));
        }
        return output;
    }

    private static void setLibraryPath(final ProcessBuilder processBuilder) {
        // The environment is changed only when a Mac bundle path is found.
        ToolFactory.findMacBundlePath().ifPresent(dylibPath -> processBuilder.environment().put("DYLD_LIBRARY_PATH", dylibPath));
    }


    /**
     * Parses supported options from help output into a set.
     *
     * @param helpOutput the output from Tool help command
     * @return set of supported options
     */
    public static Set<String> parseOptions(final List<String> helpOutput) {
        // At most one option per line, the first match. Example: "--ssl, --tls" yields only
        // "--ssl". Repeated names collapse in the set.
        final Set<String> supportedOptions = new HashSet<>();

        // For each line in the output.
        for (String line : helpOutput) {
            matchOption(line).ifPresent(option -> supportedOptions.add("--" + option));
        }

        return supportedOptions;
    }


    /**
     * Match the option in the line specified
     *
     * @param line a line of output from Tool help command
     * @return optional option name
     */
    public static Optional<String> matchOption(String line) {
        // Null or empty lines never match.
        if (Strings.isNullOrEmpty(line)) {
            return Optional.empty();
        }

        // Patterns are tried in order and lazily, so a "--" match on a line wins over a "/" match.
        return OPTION_PATTERNS.stream()
                .map(pattern -> pattern.matcher(line))
                .filter(Matcher::find)
                .map(matcher -> matcher.group("option"))
                .findFirst();
    }

    /**
     * Compares against the requested version if one was parsed, otherwise the detected one.
     */
    public boolean isVersionAtLeast(int major, int minor, int patch) {
        return this.toolVersion.isAtLeast(ServerVersion.of(major, minor, patch));
    }
}
