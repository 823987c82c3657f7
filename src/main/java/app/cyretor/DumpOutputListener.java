/*
 * Receives the results of ShellToolExecutor.parseLine, which makes at most one call per line.
 * onUnrecognized gets lines that no pattern matched.
 */
package app.cyretor;

import java.util.Optional;

public interface DumpOutputListener {
    void onFileWritten(String db, String collection, String message, Optional<String> path);

    void onProgress(String db, String collection, long done, long total);

    void onError(String error);

    void onDumpSummary(String db, String collection, String mesage, long numOfDocs);

    void onUnrecognized(String message);

    void onUsersRoles(String db);

    void onDocCount(String db, String collection, long numberOfDocument);

    void onDone(String db, String collection, long done);

}
