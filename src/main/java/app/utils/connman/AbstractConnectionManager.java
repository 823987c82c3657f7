package app.utils.connman;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.server.ServerDescriptionException;
import t3.eldanex.gui.GuiController;
import t3.resources.QueryMetadata;
import t3.utils.NamedThread;
import t3.utils.connman.store.ConnectionStore;
import t3.utils.connman.tracking.ConnectionTracker;
import t3.utils.connman.tracking.TrackedItem;
import t3.utils.security.secret.SecureString;

/**
 * The saved connections of one kind: their list, kept in the store and loaded on first use, the
 * dialog that manages them, and the worker threads that connect.
 */
public abstract class AbstractConnectionManager implements ConnectionProvider {

    protected ConnectionTracker connectionTracker;

    /**
     * The pool starts threads on demand and reuses idle ones. The threads are daemons, so a
     * connect still running does not keep the JVM alive at exit.
     */
    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(
            Executors.newCachedThreadPool(runnable -> {
                final Thread thread = new NamedThread(runnable, "ConnectionManager::task");
                thread.setDaemon(true);
                return thread;
            }));

    public abstract boolean isCreateEnabled();

    public abstract boolean isDeleteEnabled();

    /**
     * The connections a first start begins with.
     */
    public abstract List<? extends ConnectionNode> getDefaults();

    public abstract void resolveAll(List<ConnectionConfig> original, boolean allowReplicaSetDiscovery, Shell shell, Consumer<List<ConnectionConfig>> completed);

    protected abstract void openDialog(Shell shell, DialogContext context);

    protected abstract void clearDialog();

    public abstract ConnectionDialog getConnectionDialog();

    public abstract ConnectionStore getConnectionStore();

    public abstract ListenableFuture connect(UUID connectionId, Shell shell, ConnectionIntent intent);

    abstract Pair parseUri(String uri) throws ServerDescriptionException;

    public abstract List<String> splitUri(String uri);

    abstract String buildUri(ConnectionConfig config, boolean includeParameters, boolean withPath, boolean qualifyParent, boolean includeSecrets);

    abstract String buildUri(Collection<ConnectionConfig> configs, boolean includePath, boolean encode, boolean passwordGuard, boolean inline);

    abstract ConnectionConfig findConfig(UUID connectionId);

    abstract ListenableFuture discoverReplicaSet(ConnectionConfig config, ProgressTracker progressTracker);

    public abstract boolean editConnection(UUID id, List<ConnectionNode> availableParents);

    protected abstract void onRemoved(Collection<ConnectionConfig> removed);

    abstract void insertAfterEntry(UUID id);

    public abstract List<ConnectionExtension> getExtensions();

    /**
     * Opens the connection manager dialog and waits until it is closed.
     */
    public void showDialog(Shell shell, DialogContext context) {
        // The dialog is prepared before open is called. clearDialog sits in the finally block, so
        // the dialog is reset even when open throws.
        openDialog(shell, context);
        try {
            getConnectionDialog().open();
        } finally {
            clearDialog();
        }
    }

    boolean isDialogOpen() {
        final ConnectionDialog dialog = getConnectionDialog();
        // A dialog counts as closed when it has no shell, which is before it first opens, or when
        // its shell is disposed.
        return dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed();
    }

    void closeDialog() {
        if (isDialogOpen()) {
            getConnectionDialog().close();
        }
    }

    /**
     * The open connection manager dialog's shell, else the main window's.
     */
    Shell getParentShell() {
        if (isDialogOpen()) {
            return getConnectionDialog().getShell();
        }
        // Returns null when there is no GuiController instance.
        return GuiController.getInstance() == null ? null : GuiController.getShell();
    }

    /**
     * Where a connect gave no connection: the connection manager opens again for another choice,
     * unless it is still open.
     *
     * @return no connection
     */
    ActiveConnection getDialogFallback(Shell shell) {
        // Skipped when the manager dialog is already open, so a second one is not stacked on it. A
        // disposed or null shell opens nothing.
        if (!isDialogOpen() && shell != null && !shell.isDisposed()) {
            // asyncExec queues the dialog on the shell's UI thread and returns at once, so this
            // may be called from any thread.
            shell.getDisplay().asyncExec(() -> showDialog(shell, DialogContext.FILE_MENU));
        }
        return null;
    }

    ListenableFuture submitTask(Callable<ActiveConnection> task) {
        return executor.submit(task);
    }

    /**
     * Loads the saved connections, unless they are loaded already.
     */
    protected void ensureLoaded() {
        // The subclass must set connectionTracker before the first call, because synchronizing on
        // null throws NullPointerException. The check runs inside the lock, so concurrent first
        // callers load only once.
        synchronized (connectionTracker) {
            if (connectionTracker.isLoaded()) {
                return;
            }
            final List<ConnectionConfig> saved = getConnectionStore().load();
            final List<ConnectionConfig> configs = new ArrayList<>();
            // A null from the store means nothing was saved yet, and only then do the defaults
            // apply. A saved empty list stays empty.
            if (saved != null) {
                configs.addAll(saved);
            } else {
                // Defaults that are not ConnectionConfig instances are dropped.
                getDefaults().stream().filter(ConnectionConfig.class::isInstance).map(ConnectionConfig.class::cast).forEach(configs::add);
            }
            connectionTracker.load(configs);
        }
    }

    private void save() {
        // Every call writes the whole list, not only the changed entries.
        getConnectionStore().save(connectionTracker.getConfigs());
    }

    /**
     * Forgets the saved passwords of every connection, as when the key that encrypted them is gone.
     */
    public void clearPasswords() {
        ensureLoaded();
        for (ConnectionConfig config : connectionTracker.getConfigs()) {
            // Only the values are emptied. Each stored flag keeps its current setting.
            config.setPassword("", config.isPasswordStored());
            config.setPrivateKeyPassword("", config.isPrivateKeyPasswordStored());
            config.getSsh().setSshPassword(new SecureString());
            config.getSsh().setPrivateKeyPassword(new SecureString());
        }
        save();
    }

    /**
     * @return the connection or folder with the id, or null
     */
    public ConnectionConfig findConnection(UUID id) {
        ensureLoaded();
        return connectionTracker.find(id);
    }

    public List<ConnectionConfig> getConnections() {
        ensureLoaded();
        return connectionTracker.getConfigs();
    }

    public List<QueryMetadata> getConnectionEntries() {
        ensureLoaded();
        return connectionTracker.getItems().stream().map(TrackedItem::getMetadata).toList();
    }

    /**
     * The folders: the connections that others name as their parent, and the root.
     */
    public List<ConnectionNode> getAvailableParents() {
        // getAncestors goes through getConnections and loads the list. That has to happen before
        // the root lookup below.
        final List<ConnectionNode> parents = new ArrayList<>(getAncestors());
        parents.add(connectionTracker.find(ConnectionTracker.getRootId()));
        return parents;
    }

    Collection<ConnectionConfig> getAncestors() {
        final List<ConnectionConfig> configs = getConnections();
        final Set<UUID> parentIds = new HashSet<>();
        // Every parent id is collected, including the root's. A connection counts as a folder only
        // once some connection names it as parent.
        configs.forEach(c -> parentIds.add(c.getParentId()));
        // The folders keep the order of the saved list.
        return configs.stream().filter(c -> parentIds.contains(c.getId())).toList();
    }

    /**
     * Inserts at the index (-1 appends) and saves.
     */
    void insertNode(int index, ConnectionConfig config) {
        ensureLoaded();
        connectionTracker.insert(index, config);
        save();
    }

    void insertNodes(int index, List<ConnectionConfig> configs) {
        for (ConnectionConfig config : configs) {
            if (connectionTracker.find(config.getId()) == null) {
                // With index >= 0 the index moves forward by one per inserted config, so the batch
                // keeps its order. For example, index 3 with three new configs gives slots 3, 4
                // and 5. Configs whose id is already known are skipped and take no slot. Each
                // insert saves on its own.
                insertNode(index < 0 ? -1 : index++, config);
            }
        }
    }

    /**
     * Deletes the connections and saves.
     */
    public void removeNodes(Collection<UUID> ids) {
        ensureLoaded();
        final List<ConnectionConfig> removed = connectionTracker.remove(ids);
        // The removal is saved before onRemoved runs, so the subclass sees a store without the
        // removed entries.
        save();
        onRemoved(removed);
    }

    /**
     * When the edited config is the same node as the original (same id), it is stored in the
     * original's place.
     */
    boolean isSameNode(ConnectionConfig original, ConnectionConfig edited) {
        if (!Objects.equals(original.getId(), edited.getId())) {
            return false;
        }
        // A true result means the edited config has already replaced the original and been saved.
        onUpdated(List.of(edited));
        return true;
    }

    /**
     * Stores the changed configs in place of the saved ones and saves.
     */
    public void onUpdated(Collection<ConnectionConfig> configs) {
        ensureLoaded();
        // The configs are replaced one after another, and everything is saved once at the end.
        configs.forEach(connectionTracker::replace);
        save();
    }
}
