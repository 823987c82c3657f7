/*
 * Wraps one SQLite database as a DataSource whose no-argument getConnection hands out its single
 * pooled connection. The constructor creates the history directory, sets up the driver, opens that
 * connection at once, enables auto-vacuum on it and gives it to a ConnectionPool. All other
 * DataSource methods forward to the underlying SQLiteDataSource.
 */
package t3.history.storage.sqlite.pool;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

import t3.utils.AppDirectories;
import t3.utils.FeatureGuard;

public class PooledDataSource implements DataSource, ConnectionSource {
    /**
     * Root of every database file; DatabaseRegistry builds its JDBC URLs and delete paths under
     * this directory.
     */
    public static final Path historyDir = java.nio.file.Path.of(AppDirectories.getBaseDirectory().toString(), File.separator, "history");
    private final SQLiteDataSource sqliteSource;
    private final ConnectionPool pool;

    PooledDataSource(String url) throws SQLException {
        // Must run before the first connection, because SQLite cannot create a database file
        // inside a missing directory.
        ensureDirectory(historyDir);
        SQLiteConfig config = new SQLiteConfig();
        // The busy timeout is in milliseconds, so Integer.MAX_VALUE, about 24.8 days, makes waits
        // on a locked database effectively unbounded.
        config.setBusyTimeout(Integer.MAX_VALUE);
        this.sqliteSource = new SQLiteDataSource();
        this.sqliteSource.setUrl(url);
        this.sqliteSource.setConfig(config);

        var connection = this.sqliteSource.getConnection();
        enableAutoVacuum(connection);
        this.pool = new ConnectionPool(connection);
        FeatureGuard.register(this::close);
    }

    public Connection getConnection() {
        try {
            // Blocks until the pooled connection is idle; an interruption surfaces as a
            // RuntimeException.
            return pool.getConnection();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public Connection getConnection(String username, String password) throws SQLException {
        // Bypasses the pool: this opens a fresh connection, and its caller must close it.
        return this.sqliteSource.getConnection(username, password);
    }

    public PrintWriter getLogWriter() throws SQLException {
        return this.sqliteSource.getLogWriter();
    }

    public void setLogWriter(PrintWriter writer) throws SQLException {
        this.sqliteSource.setLogWriter(writer);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        this.sqliteSource.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return this.sqliteSource.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return this.sqliteSource.getParentLogger();
    }

    public Object unwrap(Class iface) throws SQLException {
        return this.sqliteSource.unwrap(iface);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return this.sqliteSource.isWrapperFor(iface);
    }

    private void ensureDirectory(Path path) {
        try {
            if (!path.toFile().exists()) {
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    void close() {
        pool.close();
    }

    private void enableAutoVacuum(Connection connection) throws SQLException {
        // Autocommit stays off on the connection handed to the pool, so borrowers must commit
        // their own work.
        connection.setAutoCommit(false);
        connection.createStatement().execute("PRAGMA auto_vacuum=FULL;");
        connection.commit();
    }
}
