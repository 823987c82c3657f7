/*
 * Runs a shell executable found through a ConnectionType. fromLocator skips version verification
 * by passing a null version string. Base arguments are the TLS ones, then --ipv6 when the config
 * enables it, then --norc and --nodb. Version parsing takes the mongosh or legacy form depending
 * on the executable's name, and on ARM macOS the command is started through "arch -x86_64".
 */
package app.cyretor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.utils.connman.ConnectionConfig;
import t3.utils.connman.version.ServerVersion;
import t3.utils.ToolArg;
import t3.utils.Platform;
import t3.utils.shell.ConnectionType;
import t3.utils.shell.ConnectionTypes;
import t3.utils.shell.ShellException;

public class LegacyToolExecutor extends CyreTorExecutor {

    private ConnectionType locator;

    /**
     * Takes the shell from ConnectionTypes.getActiveShell() and verifies its version.
     */
    public static LegacyToolExecutor fromContext(ConnectionConfig we) throws ToolException, ShellException {
        return new LegacyToolExecutor(ConnectionTypes.getActiveShell());
    }

    public static LegacyToolExecutor fromLocator(ConnectionType locator) throws ShellException {
        return new LegacyToolExecutor(locator, true);
    }

    protected LegacyToolExecutor(ConnectionType locator) throws ShellException, ToolException {
        super(locator.resolveExecutable(), locator.getVersionString());
        this.locator = locator;
    }

    protected LegacyToolExecutor(ConnectionType locator, boolean skipVersionVerification) throws ShellException, ToolException {
        // A true flag hands null instead of the version string to the superclass.
        super(locator.resolveExecutable(), skipVersionVerification ? null : locator.getVersionString());
        this.locator = locator;
    }

    public ConnectionType getLocator() {
        return this.locator;
    }
    public boolean isMongo() {
        Path path = getExecutablePath();
        // Compares the executable's file name with the shell names; the .exe forms cover Windows
        // installs.
        return path.getFileName().endsWith("mongo") || path.endsWith("mongo.exe");
    }

    public boolean isMongosh() {
        Path path = getExecutablePath();
        return path.getFileName().endsWith("mongosh") || path.endsWith("mongosh.exe");
    }

    /**
     * Whether the shell takes neither the --ssl nor the --tls options.
     */
    public boolean isLegacyTlsUnsupported() {
        // True only when the executable's option set has neither flag, e.g. a shell that supports
        // only --ssl returns false.
        return !supportsOption(ToolFlag.SSL.getFlag()) && !supportsOption(ToolFlag.TLS.getFlag());
    }

    /**
     * Whether the shell takes the --tls options (shells from 4.2 on).
     */
    public boolean isLegacyShellTls() {
        return supportsOption(ToolFlag.TLS.getFlag());
    }

    public Boolean isAutoDetectShell() {
        // Requires both a mongosh executable and the requested version "Auto-detect".
        return this.isMongosh() && "Auto-detect".equals(getRequestedVersion());
    }

    public Boolean hasExplicitVersion() {
        // Any requested version other than "Auto-detect", null included, counts as explicit.
        return !"Auto-detect".equals(getRequestedVersion());
    }

    @Override
    protected List formatArgs(List args) {
        // ToolArgsBuilder.flattenArgs joins the ToolArg list into plain argument strings.
        return ToolArgsBuilder.flattenArgs(args);
    }

    @Override
    protected ServerVersion parseVersion(String version) {
        if(isMongosh()) {
            return ServerVersion.parseMongoshVersion(version);
        } else {
            return ServerVersion.parseLegacyVersion(version);
        }
    }

    @Override
    protected List getBaseArgs(ConnectionConfig we) {
        List list = new ArrayList();
        list.addAll(ToolArgsBuilder.buildTlsArgs(this, we));
        if(we.isIpv6Enabled()) {
            list.add(new ToolArg("--ipv6"));
        }
        list.add(new ToolArg("--norc"));
        list.add(new ToolArg("--nodb"));
        return list;
    }

    @Override
    protected ProcessBuilder createProcessBuilder(List args) {
        List beforeArgs = new ArrayList();
        // On Apple silicon macOS, "arch -x86_64" is put in front so the executable runs under
        // x86_64 translation.
        if(Platform.isArmMacOs()) {
            beforeArgs.add("arch");
            beforeArgs.add("-x86_64");
        }
        return super.buildProcessBuilder(beforeArgs, args);
    }
}
