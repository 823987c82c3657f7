/*
 * Runs the dump tool found through a DriverSettingsProvider and rejects executables older than
 * 3.0.0 at construction. Base arguments are TLS and authentication only; AbstractTool.startProcess
 * adds the host arguments. Each ToolArg becomes one formatted element. Two static parsers sort
 * lines of dump and restore output into listener calls, each trying its patterns in a fixed order
 * so that the first match wins and makes at most one call.
 */
package app.cyretor;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import t3.utils.connman.version.ServerVersion;
import t3.utils.Platform;
import t3.utils.ToolArg;
import t3.utils.docsview.LogLevel;
import t3.utils.executable.Tool;

public class ShellToolExecutor extends AbstractTool {
        private static final ServerVersion MIN_VERSION = ServerVersion.of(3, 0, 0);
    
        @Override
        protected boolean isVersionSupported() throws ToolException {
            ServerVersion version = getToolVersion();
            return version.isAtLeast(MIN_VERSION);
        }

        public static ShellToolExecutor create(String invocationPath,
            String versionStr) throws ToolException {
            return new ShellToolExecutor(invocationPath, versionStr);
        }

        public static ShellToolExecutor forContext(ConnectionConfig we, 
            DriverSettingsProvider driverProvider) throws t3.utils.executable.ToolException {
            Tool shell = driverProvider.getTool("mongodump");
            return create(shell.resolveExecutable(), shell.getVersionString());
        }

        protected ShellToolExecutor(String executablePath, String versionStr) throws ToolException {
            super(executablePath, versionStr);
            // The check runs after the superclass has read the version, and the user-data flag is
            // only set when it passes.
            if(!isVersionSupported()) {
                ServerVersion version = getToolVersion();
                throw new ToolException("mongodump executable version is not supported: " + version);
            }
            setUserData("isLocalExcludedFromFullExport", Boolean.TRUE);
        }

        @Override
        protected ProcessBuilder createProcessBuilder(List args) {
            List beforeArgs = new ArrayList();
            // Same "arch -x86_64" prefix as LegacyToolExecutor, so the dump binary runs under
            // x86_64 translation on Apple silicon.
            if(Platform.isArmMacOs()) {
                beforeArgs.add("arch");
                beforeArgs.add("-x86_64");
            }
            return super.buildProcessBuilder(beforeArgs, args);
        }

        @Override
        protected List getBaseArgs(ConnectionConfig we) {
            List list = new ArrayList();
            // TLS arguments come first, then authentication arguments.
            list.addAll(ToolArgsBuilder.buildTlsArgs(this, we));
            list.addAll(ToolArgsBuilder.buildAuthArgs(this, we));
            return list;
        }

        @Override
        protected List formatArgs(List<ToolArg> args) {
            // Maps each ToolArg through ToolArgsBuilder.formatArg, giving one output element per
            // argument.
            return (List)args.stream().map(ToolArgsBuilder::formatArg).collect(Collectors.toList());
        }

        /**
         * Null or empty lines and the replicaset URI warning are dropped. If a number group fails
         * to parse in the progress, repair or done branch, a warning is logged and later patterns
         * still get the line. A line that nothing matches goes to onUnrecognized.
         */
        public static void parseLine(String line, DumpOutputListener listener) {
            Logger.debug("Parsing line = |{0}|", line);
            if (Strings.isNullOrEmpty(line))
                return;
            // The warning about the 'replicaset' URI parameter is not reported
            if (line.trim().endsWith("WARNING: ignoring unsupported URI parameter 'replicaset'"))
                return;
            // Checked first, so progress lines never reach the more general patterns below.
            Matcher m = DumpMessagePatterns.progressPattern.matcher(line);
            if (m.find()) {
                try {
                    String db = m.group("db"), collection = m.group("collection");
                    long done = Long.parseLong(m.group("done")),
                         total = Long.parseLong(m.group("total"));
                    listener.onProgress(db, collection, done, total);
                    return;
                } catch(NumberFormatException ex) {
                    Logger.warn(ex);
                }
            }
            m = DumpMessagePatterns.errorPattern.matcher(line);
            if (m.find()) {
                String error = m.group("error");
                listener.onError(error);
                return;
            }
            // Reports a fixed text instead of the matched line.
            m = DumpMessagePatterns.unexpectedErrorPattern.matcher(line);
            if (m.find()) {
                listener.onError("Unexpected error");
                return;
            }
            m = DumpMessagePatterns.usersRolesPattern.matcher(line);
            if (m.find()) {
                String db = m.group("db");
                listener.onUsersRoles(db);
                return;
            }
            // A repair line only reports the document count through onDocCount, not a written
            // file.
            m = DumpMessagePatterns.repairFoundPattern.matcher(line);
            if (m.find()) {
                try {
                    String db = m.group("db"), coll = m.group("collection");
                    long numOfDocs = Long.parseLong(m.group("numOfDocs"));
                    listener.onDocCount(db, coll, numOfDocs);
                    return;
                } catch(NumberFormatException ex) {
                    Logger.warn(ex);
                }
            }

            // The whole message group, e.g. "done dumping db.coll (42 documents)", is passed as
            // the summary text together with the parsed count.
            m = DumpMessagePatterns.donePattern.matcher(line);
            if (m.find()) {
                try {
                    String db = m.group("db"), coll = m.group("collection");
                    String delta = m.group("message");
                    long numOfDocs = Long.parseLong(m.group("numOfDocs"));
                    listener.onDumpSummary(db, coll, delta, numOfDocs);
                    return;
                } catch(NumberFormatException ex) {
                    Logger.warn(ex);
                }
            }
            // Repair-writing and metadata lines are tried before the plain writing form, so each
            // is reported with its own message text.
            for (Pattern pattern : Arrays.asList(DumpMessagePatterns.repairWritingPattern, DumpMessagePatterns.writingMetadataPattern, DumpMessagePatterns.writingPattern)) {
                m = pattern.matcher(line);
                if(m.find()) {
                    String path = m.group("path");
                    String db = m.group("db"), collection = m.group("collection");
                    String msg = m.group("message");
                    listener.onFileWritten(db, collection, msg, Optional.ofNullable(path));
                    return;
                }
            }
            // A line that holds only the prefix is skipped here before it could fall through to
            // onUnrecognized.
            m = DumpMessagePatterns.emptyPattern.matcher(line);
            if (m.find()) {
                return;
            }
            // Namespace followed by a bare count, reported through onDone.
            m = DumpMessagePatterns.doneMarkerPattern.matcher(line);
            if (m.find()) {
                String db = m.group("db"), collection = m.group("collection");
                long done = Long.parseLong(m.group("done"));
                listener.onDone(db, collection, done);
                return;
            }
            listener.onUnrecognized(line);
        }

        /**
         * Hands a line of the restore tool's output to the listener: progress, errors, warnings
         * and messages, at most one call per line. Blank lines and index dumps are dropped.
         */
        public static void parseRestoreLine(String line, MessageListener listener) {
            // Blank lines and index-document dumps are discarded before any message pattern is
            // tried.
            if (Strings.isNullOrEmpty(line) || RestoreOutputPatterns.BLANK_LINE.matcher(line).find()
                    || RestoreOutputPatterns.INDEX_DOCUMENT.matcher(line).find())
                return;
            Matcher m = RestoreOutputPatterns.PROGRESS.matcher(line);
            if (m.find()) {
                // Sizes carry units and are converted to bytes, e.g. "12.5" with "MB" gives 12.5 ×
                // 1024² = 13107200.
                listener.logProgress(m.group("db"), m.group("collection"), toBytes(m.group("done"), m.group("doneUnit")),
                        toBytes(m.group("total"), m.group("totalUnit")));
                return;
            }
            // Any of the three failure forms reports only its message group as an error.
            for (Pattern pattern : Arrays.asList(RestoreOutputPatterns.FAILED, RestoreOutputPatterns.ERROR_MESSAGE, RestoreOutputPatterns.ASSERTION)) {
                m = pattern.matcher(line);
                if (m.find()) {
                    listener.logError(m.group("message"));
                    return;
                }
            }
            m = RestoreOutputPatterns.DB_COLLECTION_DEPRECATED.matcher(line);
            if (m.find()) {
                listener.logWarning(m.group("message"));
                return;
            }
            // Messages tied to a namespace go through logNormal, which becomes logMessage at
            // NORMAL level.
            for (Pattern pattern : Arrays.asList(RestoreOutputPatterns.FINISHED_RESTORING, RestoreOutputPatterns.RESTORING_INDEXES,
                    RestoreOutputPatterns.NO_INDEXES_TO_RESTORE, RestoreOutputPatterns.READING_METADATA, RestoreOutputPatterns.RESTORING_COLLECTION)) {
                m = pattern.matcher(line);
                if (m.find()) {
                    listener.logNormal(m.group("db"), m.group("collection"), m.group("message"));
                    return;
                }
            }
            // General messages without a namespace are logged at NORMAL level with only their
            // message group.
            for (Pattern pattern : Arrays.asList(RestoreOutputPatterns.PREPARING_COLLECTIONS, RestoreOutputPatterns.DOCUMENTS_RESTORED,
                    RestoreOutputPatterns.DONE, RestoreOutputPatterns.CHECKING_COLLECTION_DATA, RestoreOutputPatterns.BUILDING_COLLECTION_LIST)) {
                m = pattern.matcher(line);
                if (m.find()) {
                    listener.log(m.group("message"), LogLevel.NORMAL);
                    return;
                }
            }
            // Unmatched lines are still shown, trimmed, at NORMAL level instead of being dropped.
            listener.log(line.trim(), LogLevel.NORMAL);
        }

        /**
         * "1.5" with "KB" gives 1536.
         */
        private static long toBytes(String number, String unit) {
            // The unit's position in the list is the power of 1024. The cast truncates, e.g. "0.3"
            // with "KB" gives 307.2, which becomes 307.
            int power = Arrays.asList("B", "KB", "MB", "GB", "TB").indexOf(unit);
            return (long) (Double.parseDouble(number) * Math.pow(1024, power));
        }
    
}
