/*
 * Receives restore-tool output from ShellToolExecutor.parseRestoreLine. logNormal and logWarning
 * forward to logMessage and log with fixed levels. logAt throws unless an implementation overrides
 * it.
 */
package app.cyretor;

import t3.utils.docsview.LogLevel;

public interface MessageListener {
    public default void logNormal(String db, String collectionName, String message) {
        logMessage(db, collectionName, message, LogLevel.NORMAL);
    }

    public default void logAt(String message, LogLevel logLevel) {
        throw new UnsupportedOperationException();
    }

    public void logMessage(String db, String collectionName, String message, LogLevel logLevel);

    public void logProgress(String db, String collectionName, long current, long total);

	public void logError(String string);

	public void logFile(String db, String collection, String message, String filepath, String detail);

    /**
     * Routes through log at WARNING level, so implementations only need log to show warnings.
     */
    public default void logWarning(String msg) {
        log(msg, LogLevel.WARNING);
    }

    public void log(String s, LogLevel logLevel);
}
