package t3.history.storage.sqlite.pool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.pmw.tinylog.Logger;

/**
 * Shared and exclusive handles are keyed by JDBC URL; one lock guards both maps.
 */
public class DatabaseRegistry {
    private static final ConcurrentHashMap openHandles = new ConcurrentHashMap();
    private static final ConcurrentHashMap exclusiveHandles = new ConcurrentHashMap();
    private static final ReentrantLock registryLock = new ReentrantLock();
    private static final Condition released = registryLock.newCondition();

    /**
     * Acquires access to database represented by givenName, suitable for standard processing.
     */
    public static PooledDataSource acquire(String path) {
        try {
            registryLock.lock();
            String jdbcUrl = jdbcUrl(path);

            // Shared access waits, with no time limit, until no exclusive holder remains.
            while (exclusiveHandles.containsKey(jdbcUrl)) {
                released.await();
            }

            // Callers share one pooled source per database, created lazily.
            if (!openHandles.containsKey(jdbcUrl)) {
                PooledDataSource source = new PooledDataSource(jdbcUrl);
                openHandles.put(jdbcUrl, source);
            }

            return (PooledDataSource) openHandles.get(jdbcUrl);
        } catch (Exception e) {
            Logger.error(e);
            throw new DatabaseAccessException(e);
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Acquires access to database represented by givenName, suitable for standard processing. If the database is
     * still in exclusive use after waiting for timeout, this method throws TimeoutException.
     */
    public static PooledDataSource acquireWithTimeout(String path, long timeout, TimeUnit timeoutUnit) throws TimeoutException {
        try {
            registryLock.lock();
            String jdbcUrl = jdbcUrl(path);

            // Waits again after each wake-up while this URL is still exclusive, until the time runs out.
            long remainingNanos = timeoutUnit.toNanos(timeout);
            while (exclusiveHandles.containsKey(jdbcUrl)) {
                if (remainingNanos <= 0L) {
                    throw new TimeoutException("Access to this database can not be gained, since it's in exclusive use already.");
                }
                remainingNanos = released.awaitNanos(remainingNanos);
            }

            if (!openHandles.containsKey(jdbcUrl)) {
                openHandles.put(jdbcUrl, new PooledDataSource(jdbcUrl));
            }

            return (PooledDataSource) openHandles.get(jdbcUrl);
        } catch (InterruptedException | SQLException e) {
            Logger.error(e);
            throw new DatabaseAccessException(e);
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Tries to acquire access to database represented by provided name exclusively, not sharing access with other clients.
     * Succeeds only if access isn't currently used by another client.
     */
    public static Optional tryAcquireExclusive(String path) {
        try {
            String jdbcUrl = jdbcUrl(path);
            registryLock.lock();

            // Exclusive access is refused while any shared or exclusive handle is open.
            if (openHandles.containsKey(jdbcUrl) || exclusiveHandles.containsKey(jdbcUrl)) {
                return Optional.empty();
            }

            if (!exclusiveHandles.containsKey(jdbcUrl)) {
                PooledDataSource source = new PooledDataSource(jdbcUrl);
                exclusiveHandles.put(jdbcUrl, source);
            }

            return Optional.ofNullable((PooledDataSource) exclusiveHandles.get(jdbcUrl));
        } catch (Exception e) {
            Logger.error(e);
            throw new DatabaseAccessException(e);
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Deletes database associated with provided path closing connection pool (if any) for gained access.
     */
    public static void delete(String path) {
        try {
            registryLock.lock();
            // Both kinds of handle are closed before the file is deleted.
            PooledDataSource source = (PooledDataSource) openHandles.remove(jdbcUrl(path));
            if (source != null) source.close();
            PooledDataSource exclusiveSource = (PooledDataSource) exclusiveHandles.remove(jdbcUrl(path));
            if (exclusiveSource != null) exclusiveSource.close();
            // The path is resolved as historyDir/path.db, matching jdbcUrl.
            deleteFile(Path.of(PooledDataSource.historyDir + File.separator + path + ".db"));
        } catch (Exception e) {
            Logger.error(e);
            throw new DatabaseAccessException(e);
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Checks whether access to given database is acquired (open).
     */
    public static boolean isOpen(String name) {
        try {
            registryLock.lock();
            return openHandles.containsKey(jdbcUrl(name));
        } catch (Exception e) {
            Logger.error(e);
            throw new DatabaseAccessException(e);
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Closes local handles to all gained databases and removes holding locks.
     */
    public static void closeAll() {
        try {
            registryLock.lock();
            // Handles are cleared after closing, so later acquires open new sources.
            openHandles.forEach((key, value) -> ((PooledDataSource) value).close());
            exclusiveHandles.forEach((key, value) -> ((PooledDataSource) value).close());
            openHandles.clear();
            exclusiveHandles.clear();
        } catch (Exception e) {
            Logger.error(e);
            throw new DatabaseAccessException(e);
        } finally {
            registryLock.unlock();
        }
    }

    /**
     * Releases exclusive hold on the database at provided path and wakes up waiting clients.
     */
    public static void release(String path) {
        try {
            registryLock.lock();
            String jdbcUrl = jdbcUrl(path);
            PooledDataSource source = (PooledDataSource) exclusiveHandles.remove(jdbcUrl);
            if (source != null) source.close();
            // Wakes every waiter, and each one checks its own URL again.
            released.signalAll();
        } catch (Exception e) {
            Logger.error(e);
            throw new DatabaseAccessException(e);
        } finally {
            registryLock.unlock();
        }
    }

    private static void deleteFile(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String jdbcUrl(String fullPath) {
        return "jdbc:sqlite:" + PooledDataSource.historyDir + File.separator + fullPath + ".db";
    }
}
