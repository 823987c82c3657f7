package t3.history.storage.connection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.history.ThrowingFunction;
import t3.history.storage.sqlite.pool.PooledDataSource;
import t3.utils.ThrowingRunnable;

/**
 * Runs the repositories' statements on one pooled SQLite database. Work given to run or call is
 * one transaction on the thread's connection; statements outside it take a connection of their
 * own.
 */
public class DbConnection {
    private final PooledDataSource source;
    /**
     * This holds the open transaction's connection, per thread. While it is set, acquire and
     * release reuse it instead of the pool.
     */
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    public DbConnection(PooledDataSource source) {
        this.source = source;
    }

    /**
     * Runs the work in one transaction; a failure rolls it back.
     */
    public void run(ThrowingRunnable work) throws SQLException {
        // call rolls back only on SQLException or RuntimeException. Other throwables are wrapped
        // here so they also take that path.
        call(() -> {
            try {
                work.run();
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Throwable e) {
                throw new SQLException(e);
            }
            return null;
        });
    }

    /**
     * Runs the task in one transaction and gives its value; a failure rolls it back. Inside a
     * transaction of this thread, the task joins it.
     */
    public Object call(Task task) throws SQLException {
        // The task joins the outer transaction without committing. If it fails, the exception
        // reaches the outer call, which rolls back everything.
        if (transaction.get() != null) {
            return task.call();
        }
        Connection connection = source.getConnection();
        // This is set before the task runs, so the statements inside it pick up this connection
        // through acquire.
        transaction.set(connection);
        try {
            // With auto-commit off, every statement stays pending until the commit below.
            connection.setAutoCommit(false);
            Object result = task.call();
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            // A failed rollback is only logged, so the task's own exception is what propagates.
            rollback(connection);
            throw e;
        } finally {
            // This is cleared before the connection closes, so later work on this thread takes a
            // fresh connection.
            transaction.remove();
            // Auto-commit is restored before the connection goes back to the pool, so the next
            // user gets the default behaviour.
            connection.setAutoCommit(true);
            connection.close();
        }
    }

    /**
     * Checks that the database can be used.
     */
    public void ensureOpen() throws SQLException {
        Connection connection = acquire();
        try {
            if (connection.isClosed()) {
                throw new SQLException("The history database is closed");
            }
        } finally {
            release(connection);
        }
    }

    /**
     * The connection of this thread's transaction, or one taken from the pool; give it back with
     * {@link #release(Connection)}.
     */
    public Connection acquire() {
        Connection current = transaction.get();
        return current != null ? current : source.getConnection();
    }

    /**
     * The transaction's connection stays open here; call closes it when the transaction ends.
     */
    public void release(Connection connection) throws SQLException {
        if (connection != transaction.get()) {
            connection.close();
        }
    }

    /**
     * Runs a statement with its parameters and gives the number of rows it changed.
     */
    public int update(String sql, Object... parameters) throws SQLException {
        Connection connection = acquire();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            // Statements that change no rows, such as CREATE TABLE, give 0.
            return statement.executeUpdate();
        } finally {
            release(connection);
        }
    }

    /**
     * Runs the statement once for each row of parameters, as one batch.
     */
    public int[] updateAll(String sql, List<Object[]> rows) throws SQLException {
        Connection connection = acquire();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(statement, row);
                statement.addBatch();
            }
            return statement.executeBatch();
        } finally {
            release(connection);
        }
    }

    /**
     * Runs a query with its parameters and maps each row of the result.
     */
    public <T> List<T> query(String sql, ThrowingFunction<ResultSet, T> mapper, Object... parameters) throws SQLException {
        // Every row is held in memory; large results should go through openCursor.
        Connection connection = acquire();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, parameters);
            List<T> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(map(mapper, result));
                }
            }
            return rows;
        } finally {
            release(connection);
        }
    }

    /**
     * Opens a query whose rows are read batch by batch; the cursor holds a connection until it is
     * closed.
     */
    public RowCursor openCursor(String sql, ThrowingFunction<ResultSet, ?> mapper, Object... parameters) throws SQLException {
        Connection connection = acquire();
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            bind(statement, parameters);
            // On success the statement and connection stay open and belong to the cursor. Inside a
            // transaction, closing the cursor leaves the shared connection open.
            return new RowCursor(this, connection, statement, statement.executeQuery(), mapper);
        } catch (SQLException | RuntimeException e) {
            // The cursor was never made, so the connection is given back here.
            release(connection);
            throw e;
        }
    }

    /**
     * Checked exceptions other than SQLException are wrapped; runtime exceptions pass through
     * unchanged.
     */
    static <T> T map(ThrowingFunction<ResultSet, T> mapper, ResultSet row) throws SQLException {
        try {
            return mapper.apply(row);
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] parameters) throws SQLException {
        for (int i = 0; i < parameters.length; i++) {
            // JDBC parameters count from 1, so parameters[0] binds to index 1.
            statement.setObject(i + 1, parameters[i]);
        }
    }

    /**
     * Names of the tables in the database.
     */
    public List<String> listTables() throws SQLException {
        Connection connection = acquire();
        try (Statement statement = connection.createStatement();
                ResultSet tables = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            List<String> names = new ArrayList<>();
            while (tables.next()) {
                names.add(tables.getString(1));
            }
            return names;
        } finally {
            release(connection);
        }
    }

    private static void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            Logger.error(e, "Could not roll back");
        }
    }
}
