package t3.eldanex.gui.intellishell;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import app.cyretor.LegacyToolExecutor;
import app.cyretor.ToolProcess;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionUriBuilder;

/**
 * Starts the shell on a script. The shell starts without a connection and reads the script from
 * its input as if it were typed, after a line that connects db to the database of the connection.
 */
final class ScriptRun {
    private ScriptRun() {
    }

    static ToolProcess start(LegacyToolExecutor executor, ConnectionConfig config, String database, String script)
            throws IOException {
        ToolProcess process = executor.startProcessWithArgs(config, executor.createArg("--quiet", null));
        // Closing the writer ends the shell's input after the script, so the shell reads to end of
        // input.
        try (Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            // The connect line goes first, so db is set before any line of the script runs.
            input.write(connectLine(config, database));
            input.write(script);
            // Ends the last line of the script, which may have no line break of its own.
            input.write("\n");
        }
        return process;
    }

    /**
     * "db = connect(uri)", with ".getSiblingDB(database)" when a database is given.
     */
    static String connectLine(ConnectionConfig config, String database) {
        String uri = ConnectionUriBuilder.build(config, ConnectionManager.getInstance()::getConnection, true, false,
                false, true);
        // E.g. db = connect("<uri>").getSiblingDB("shop"); followed by a line break.
        StringBuilder line = new StringBuilder("db = connect(").append(quote(uri)).append(")");
        if (StringUtils.isNotEmpty(database)) {
            line.append(".getSiblingDB(").append(quote(database)).append(")");
        }
        return line.append(";\n").toString();
    }

    private static String quote(String text) {
        // Escaped as an ECMAScript string, so quotes or backslashes in the URI or the name cannot
        // end the literal. For example, a"b becomes "a\"b".
        return "\"" + StringEscapeUtils.escapeEcmaScript(text) + "\"";
    }
}
