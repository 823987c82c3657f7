/*
 * Manages saved connection configurations and opens live connections from them. A stored config is
 * resolved into a prompted-for clone, the connect runs on a background thread or a submitted task,
 * and results come back through listeners, futures or event-bus log calls. One lazily created
 * instance holds the connection service, store, tracker and refresh state, and it registers itself
 * with the event bus when constructed. The create and edit flows open a ConnectionEditor, then
 * link parent views, insert the node and pass credentials to the profile manager when one is
 * present. A recent-connections count kept in Settings rises on non-test connects, falls on
 * removals and caps how many open connections getOpenConnections lists.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.mongodb.connection.ClusterConnectionMode;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.profile.CredentialProfile;
import t3.eldanex.gui.profiles.service.manager.ProfileManager;
import t3.eldanex.gui.profiles.service.manager.ProfileManagerHolder;
import t3.resources.QueryMetadata;
import t3.resources.TreeItem;
import t3.resources.TreeItemSpec;
import t3.resources.cache.ResourceCache;
import t3.resources.shared.SharedConnectionEntry;
import t3.utils.CollectionUtils;
import t3.utils.Edition;
import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.utils.NamedThread;
import app.utils.connman.server.ReplicaSetHost;
import app.utils.connman.server.ReplicaSetMember;
import app.utils.connman.server.ServerDescriptionException;
import t3.utils.connman.service.ConnectionService;
import t3.utils.connman.store.ConnectionStore;
import t3.utils.connman.tracking.ConnectionTracker;
import t3.utils.connman.tracking.RefreshState;
import t3.utils.eventbus.EventBus;
import t3.utils.gui.dialogs.AuthPromptType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.Settings;
import t3.utils.shortcuts.QuickConnectSlot;
import t3.utils.telemetry.Telemetry;

/**
 * Instances come only from getInstance, because the constructor is private; getInstance caches the
 * first instance in a static field.
 */
public final class ConnectionManager extends AbstractConnectionManager implements ConnectionProvider{

    /**
     * getInstance assigns this field without synchronization.
     */
    private static ConnectionManager instance;

    private final ConnectionService connectionService;
    /**
     * Shared with the tracker built in the constructor; getOpenConnections and listByQuickSlot
     * read their tracked items from it.
     */
    private final RefreshState refreshState = new RefreshState(false);
    /**
     * Holds a single ConnectionExtension created once; List.of makes the list unmodifiable, and
     * getExtensions returns it as is.
     */
    private final List<ConnectionExtension> extensions;
    private final ConnectionStore connectionStore;

    /**
     * Set by openDialog and selectConnection and reset to null by clearDialog. addConnection and
     * addNewConnection read its parents, so they need it to be non-null when they run.
     */
    private ConnectionDialog connectionDialog = null;

    /**
     * Upper bound for the recent count in Settings; bumpRecentCount stops raising the count once
     * it reaches this value.
     */
    public static final int MAX_RECENT_CONNECTIONS = 8;

    /**
     * Nine fixed slots in order. listByQuickSlot filters configs by one of these, or by any
     * assigned slot when it is given null.
     */
    public static final List<QuickConnectSlot> QUICK_CONNECT_SLOTS = List.of(
            QuickConnectSlot.QUICK_CONNECT_1,
            QuickConnectSlot.QUICK_CONNECT_2,
            QuickConnectSlot.QUICK_CONNECT_3,
            QuickConnectSlot.QUICK_CONNECT_4,
            QuickConnectSlot.QUICK_CONNECT_5,
            QuickConnectSlot.QUICK_CONNECT_6,
            QuickConnectSlot.QUICK_CONNECT_7,
            QuickConnectSlot.QUICK_CONNECT_8,
            QuickConnectSlot.QUICK_CONNECT_9
    );

    /**
     * Field initializers run before this body, so refreshState already exists when the tracker is
     * built. ensureLoaded is called last, after the service, store, tracker and extensions are all
     * assigned.
     */
    private ConnectionManager() {
        connectionService = ConnectionService.create();
        connectionStore = new ConnectionStore();

        connectionTracker = new ConnectionTracker(
                refreshState,
                new TreeItemSpec(TreeItem.MONGODB_CONNECTION),
                ConnectionConfig::new);

        // Registers this instance with the event bus before loading, so the bus can reach the
        // manager from here on.
        EventBus.INSTANCE.setConnectionManager(this);

        extensions = List.of(new ConnectionExtension());
        ensureLoaded();
    }

    /**
     * Creates the instance on the first call, then seeds KnownServers from the server keys of this
     * manager's tracker and of ConnectionModule's tracker. Later calls just return the cached
     * instance. The inner getInstance call sees the field already assigned, so it returns at once
     * and does not recurse.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
            // collect the server keys of both trackers' items
            final Set serverKeys = getInstance().connectionTracker.getItems().stream().map(i -> i.getMetadata().getServerKey()).filter(Objects::nonNull).collect(Collectors.toSet());
            // Null keys are dropped from both streams. The set merges duplicates, so a server key
            // found in both trackers is recorded once.
            serverKeys.addAll(ConnectionModule.getInstance().connectionTracker.getItems().stream().map(i -> i.getMetadata().getServerKey()).filter(Objects::nonNull).collect(Collectors.toSet()));
            KnownServers.update(serverKeys);
        }

        return instance;
    }

    /**
     * Compares two configs on the fields checked below. It works on copies made with the copy
     * constructor. Copy B takes copy A's ids and both copies lose lastConnected. Then username,
     * private-key password, SSH user, SSH host and finally the password must all be equal. Any
     * field that differs returns false at once.
     */
    private static boolean isSameConnection(ConnectionConfig a, ConnectionConfig b) {
        final ConnectionConfig copyA = new ConnectionConfig(a);
        final ConnectionConfig copyB = new ConnectionConfig(b);
        copyB.setId(copyA.getId());
        copyB.setParentId(copyA.getParentId());
        copyB.setStoreId(copyA.getStoreId());
        copyB.setSecondaryId(copyA.getSecondaryId());

        copyA.setLastConnected(null);
        copyB.setLastConnected(null);

        if(copyA.getUsername().equals(copyB.getUsername()) == false) {
            return false;
        }

        if(copyA.getPrivateKeyPassword().equals(copyB.getPrivateKeyPassword()) == false) {
            return false;
        }

        if(copyA.getSshUsername().equals(copyB.getSshUsername()) == false) {
            return false;
        }

        if(copyA.getSshHost().equals(copyB.getSshHost()) == false) {
            return false;
        }

        // Cleared on both copies just before the password comparison, so both passwords are read
        // with the same flag. Any exception thrown by getPassword counts as a difference.
        copyA.setPasswordStored(false);
        copyB.setPasswordStored(false);

        try {
            return copyA.getPassword().equals(copyB.getPassword());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Skips the settings save when the count is already zero, so repeated clears write nothing.
     */
    public void clearRecent() {
        if(Settings.getInstance().getRecentCount() == 0) {
            return;
        }

        Settings.getInstance().setRecentCount(0);
        Settings.getInstance().save();
    }

    public void refresh(ActiveConnection connection, ProgressTracker progress, ConnectionListener listener) {
        refresh(connection, progress, listener, null);
    }

    /**
     * Runs on a new named thread. It first tries an in-place refresh through the service. When
     * that returns false or throws, it falls back to a fresh connectOnce with the same config and
     * no initial member. The listener receives the original connection and the result: the
     * original when refreshed, otherwise the new connection, which may be null on failure.
     */
    public void refresh(ActiveConnection connection, ProgressTracker progress, ConnectionListener listener, Runnable callback) {
        final Runnable refreshTask = () -> {
            boolean refreshed;

            try {
                refreshed = connectionService.refresh(connection, false);
            } catch (ConnectionException exception) {
                // A failed refresh is handled like a false result, so it leads to the reconnect
                // below instead of propagating to the thread.
                refreshed = false;
            }

            ActiveConnection result = null;

            if(refreshed == false) {
                result = connectOnce(connection.getConfig(), progress, null);
            }

            final ActiveConnection refreshResult = refreshed ? connection : result;

            // Listener and callback run on the SWT UI thread through asyncExec, so listener code
            // can update widgets. The callback runs after the listener.
            Display.getDefault().asyncExec(() -> {
                listener.connectionRefreshed(connection, refreshResult);

                if(callback != null) {
                    callback.run();
                }
            });
        };

        // Each refresh gets its own thread; the caller returns at once and does not wait for it.
        new NamedThread(refreshTask, "ConnectionManager::refreshTask").start();
    }

    public ConnectionService getConnectionService() {
        return connectionService;
    }

    public ConnectionStore getConnectionStore() {
        return connectionStore;
    }

    /**
     * Looks up and resolves the config on the calling thread, which may open credential prompts,
     * then connects on a background thread through ConnectTask. An unknown id or a cancelled
     * prompt leaves loadedConfig null. In that case the listener is told at once, with a null old
     * connection and the result of getDialogFallback.
     */
    public void connect(UUID connectionId, Shell shell, ConnectionListener listener) {
        ConnectionConfig loadedConfig = null;
        final ConnectionConfig config = findConnection(connectionId);
        if(config != null) {
            loadedConfig = resolveConfig(config, shell);
        }

        if(loadedConfig == null) {
            listener.connectionRefreshed(null, getDialogFallback(shell));
            return;
        }

        final Runnable connect = newConnectTask(loadedConfig, null, shell, listener);
        new NamedThread(connect, "ConnectionManager::connectTask").start();
    }

    private Runnable newConnectTask(final ConnectionConfig config, final ActiveConnection connection, final Shell shell, ConnectionListener listener) {
        return new ConnectTask(this, shell, config, listener, connection);
    }

    /**
     * Short form with no initial replica member and no profile name. It returns null when the
     * connect could not start, for example when resolving the config is cancelled.
     */
    public ListenableFuture connectAsync(final ConnectionConfig config, final ConnectionIntent intent, final ProgressTracker progressTracker) {
        return startConnect(config, intent, progressTracker, null);
    }

    /**
     * Null is ignored. The heartbeat is stopped before the service closes the connection.
     */
    public void closeConnection(final ActiveConnection connection) {
        if (connection == null) {
            return;
        }

        connection.stopHeartbeat();
        
        Logger.debug("closing connection " + connection.getDescription());
        connectionService.close(connection);
    }

    @Override
    public boolean isCreateEnabled() {
        return true;
    }

    @Override
    public boolean isDeleteEnabled() {
        return true;
    }

    @Override
    public List<? extends ConnectionNode> getDefaults() {
        return ConnectionDefaults.getDefaults();
    }

    /**
     * With discovery off, the list is passed through unchanged. Otherwise each SRV config is
     * expanded into a replica-set copy listing the discovered hosts, and other configs are kept as
     * they are. The consumer receives the results once every config is handled; a failed discovery
     * hands it null. For a three-item list with one SRV entry, the two plain configs bring the
     * counter to 1, and the SRV callback brings it to 0 and delivers.
     */
    @Override
    public void resolveAll(final List<ConnectionConfig> original, boolean allowReplicaSetDiscovery, final Shell shell, Consumer<List<ConnectionConfig>> completed) {
        if(allowReplicaSetDiscovery == false) {
            completed.accept(original);
            return;
        }

        final List<ConnectionConfig> results = new ArrayList<>();
        // Holds the number of configs not yet handled. decrementAndGet returning zero marks the
        // last one, whichever branch handles it.
        final AtomicInteger complete = new AtomicInteger(original.size());
        for(final ConnectionConfig config : original) {
            if(config.getConnectionType() == ConnectionType.SRV) {
                config.discoverMembers(shell, this, (result) -> {
                    if(result.isSuccess()) {
                        // The copy is switched from SRV to a standard connection of replica-set
                        // type, and it gets the discovered hosts as its members.
                        final ConnectionConfig copy = new ConnectionConfig(config);
                        copy.setReplicaSetType(ReplicaSetType.REPLICA_SET);
                        copy.setConnectionType(ConnectionType.STANDARD);

                        final List<ReplicaSetMember> members = new ArrayList<>();
                        for(final ReplicaSetHost host : result.getDiscoveryResult().getHosts()) {
                            members.add(new ReplicaSetMember(host.getHost(), host.getPort()));

                        }

                        // Copying into a presized array produces the ReplicaSetMember[] that
                        // setReplicaSetMembers takes.
                        final ReplicaSetMember[] array = new ReplicaSetMember[members.size()];
                        members.toArray(array);

                        copy.setReplicaSetMembers(array);
                        results.add(copy);

                        if(complete.decrementAndGet() == 0) {
                            // Result order follows completion order, not the order of the original
                            // list. A size mismatch yields null instead of a partial list.
                            completed.accept(results.size() != original.size() ? null : results);
                        }
                    } else {
                        completed.accept(null);
                    }
                });
            } else {
                results.add(config);
                if(complete.decrementAndGet() == 0) {
                    completed.accept(results.size() != original.size() ? null : results);
                    return;
                }
            }
        }
    }

    @Override
    protected void openDialog(final Shell shell, final DialogContext context) {
        // The dialog is kept in connectionDialog, where the new-connection flows read its parent
        // list.
        connectionDialog = new ConnectionDialog(shell, this);
    }

    @Override
    protected void clearDialog() {
        connectionDialog = null;
    }

    /**
     * Creates a blank config under the given parent and runs the full new-connection flow: name
     * prompt, editor, then insertion. It returns null when either dialog is cancelled.
     */
    ConnectionConfig createConfig(final UUID parentId) {
        final ConnectionConfig created = new ConnectionConfig();
        created.setParentId(parentId);

        return addConnection(created, false, -1, "");
    }

    protected ConnectionConfig newConfig() {
        return new ConnectionConfig();
    }

    /**
     * Blocking variant for UI callers. It builds a non-cancelable progress dialog for the stored
     * config, starts the asynchronous connect with it, then opens the dialog modally. It returns
     * the future only when the dialog closes with OK. An unknown id, a connect that could not
     * start, or any other dialog result gives null.
     */
    @Override
    public ListenableFuture connect(final UUID connectionId, final Shell shell, final ConnectionIntent intent) {
        ListenableFuture connection = null;
        final ConnectionConfig config = findConnection(connectionId);
        if (config == null) {
            return null;
        }

        final ProgressTrackerDialog con = createProgressDialog(shell);
        con.setConfig(config);
        con.setCancelable(false);
        // The read-only flag is set only when the read-only lock feature is available and the
        // config itself is marked read-only.
        con.setReadOnly(ReadOnlyFlags.of(FeatureGuard.hasFeature(Feature.READ_ONLY_LOCK) && config.isReadOnly()));

        connection = connectAsync(config, intent, con);

        if (connection == null) {
            // When the connect could not start, the dialog tracked by this manager is closed
            // before returning, if it is open.
            if(isDialogOpen()) {
                closeDialog();
            }

            return null;
        }
        // A blocking open makes open() return only after the dialog closes, so the check below
        // gets the dialog's final result.
        con.setBlockOnOpen(true);

        if (Window.OK != con.open()) {
            return null;
        }

        return connection;
    }

    /**
     * Opens a titled editor pre-filled with the given config. On OK it applies the editor's
     * changes, links the chosen parent views and appends the saved config. When telemetry is
     * enabled, the outcome is recorded either way. The editor's parent list comes from
     * connectionDialog, which must be set.
     */
    void addNewConnection(final ConnectionConfig config, final String uri) {
        final ConnectionEditor editor = new ConnectionEditor(getParentShell(), getInstance(), config.getName());
        editor.setTitle("New Connection");
        editor.setParents(getConnectionDialog().getParents());
        editor.setConfig(config);

        if (Window.OK != editor.open()) {
            if (Telemetry.isEnabled()) {
                UsageEvents.record(ZonedDateTime.now(), "Connection Manager", config.getName(), "New Connection", false);
            }

            return;
        }

        final ConnectionConfig saved = editor.getConfig();
        editor.applyChanges();

        linkParents(saved, editor.getParentPath());
        insertNode(-1, saved);

        if (Telemetry.isEnabled()) {
            UsageEvents.record(ZonedDateTime.now(), "Connection Manager", saved.getName(), "New Connection", true);
        }
    }

    /**
     * Acts only when the given parent path contains the config's parent and the root config
     * exists. It extends the given list in place with getAncestors, resolves the config's path
     * through it, and appends every originally given view whose id lies on that path. If resolving
     * throws IllegalStateException, the error is logged, the config is reattached to the root and
     * nothing is inserted.
     */
    private void linkParents(final ConnectionConfig config, final List<ConnectionConfig> parents) {
        // Snapshot of the original views, taken before parents is extended with ancestors, so only
        // those views can be inserted below.
        final List<ConnectionConfig> otherViews = new ArrayList<>(parents);
        // Matches with Objects.equals, so a null parent id matches only a view whose id is also
        // null.
        boolean containsParent = new ArrayList<>(parents).stream().anyMatch((cc) -> Objects.equals(cc.getId(), config.getParentId()));

        if(parents.isEmpty() == false && containsParent) {
            final ConnectionConfig root = findConnection(ConnectionTracker.getRootId());
            List<ConnectionNode> trackerPath = new ArrayList<>();
            boolean resolved = false;
            try {
                if (root != null) {
                    parents.addAll(getAncestors());
                    trackerPath = config.resolvePath(parents);
                    resolved = true;
                }
            } catch (IllegalStateException ise) {
                Logger.error(ise, "Parent not found in path " + config.getId().toString());
                config.setParentId(ConnectionTracker.getRootId());
            }

            if (resolved) {
                // Ids on the resolved path. Views are inserted in otherViews order, not in path
                // order.
                final Set<UUID> trackerIds = new HashSet<>();
                trackerPath.forEach(p -> trackerIds.add(p.getId()));
                final List<ConnectionConfig> extraViews = new ArrayList<>();
                otherViews.forEach((view) -> {
                    if(trackerIds.contains(view.getId())) {
                        extraViews.add(view);
                    }
                });

                // -1 appends at the end, as with the other -1 insertions in this class.
                insertNodes(-1, extraViews);
            }
        }
    }

    @Override
    Pair parseUri(final String uri) throws ServerDescriptionException {
        return ConnectionUriBuilder.parseUri(uri);
    }

    @Override
    public List<String> splitUri(final String uri) {
        return ConnectionUriBuilder.splitHosts(uri);
    }

    /**
     * Delegates to ConnectionUriBuilder and passes findConfig as the lookup for configs referenced
     * by id.
     */
    @Override
    String buildUri(final ConnectionConfig config, final boolean includeParameters, final boolean withPath, final boolean qualifyParent, final boolean includeSecrets) {
        return ConnectionUriBuilder.build(config, this::findConfig, includeParameters, withPath, qualifyParent, includeSecrets);
    }

    @Override
    String buildUri(final Collection<ConnectionConfig> configs, final boolean includePath, final boolean encode, final boolean passwordGuard, final boolean inline) {
        return ConnectionUriBuilder.build(configs, this::findConfig, includePath, encode, passwordGuard, inline);
    }

    @Override
    ConnectionConfig findConfig(final UUID connectionId) {
        return findConnection(connectionId);
    }

    /**
     * Needs a parent shell, and needs a STANDARD config to have seed servers or an SRV config to
     * have a seedlist server; otherwise an information dialog is shown and null returned. It then
     * resolves credentials and connects the resolved copy in a submitted task. The task yields
     * null when the connect throws or the thread was interrupted.
     */
    @Override
    ListenableFuture discoverReplicaSet(final ConnectionConfig config, final ProgressTracker progressTracker) {
        final Shell shell = getParentShell();
        if (null == shell) {
            Logger.error("Failed to select a parent shell.");
            return null;
        }

        if (config.getConnectionType() == ConnectionType.STANDARD && config.getSeedServers().isEmpty()) {
            MessageDialog.openInformation(shell, "Replica Set Discovery", "The Replica Set Member Discovery feature needs at least one seed server to work.\n\nPlease add at least one replica set member to the list.");
            return null;
        }

        if (config.getConnectionType() == ConnectionType.SRV && config.getSeedlistServer().isEmpty()) {
            MessageDialog.openInformation(shell, "Replica Set Discovery", "The Replica Set Member Discovery feature needs seedlist server to work.\n\nPlease add seedlist server in the textbox.");
            return null;
        }

        final ConnectionConfig loadedConfig = resolveConfig(config, shell);
        if (loadedConfig == null) {
            return null;
        }

        // The setting is made on the object resolveConfig returned, a new ConnectionConfig, not on
        // the argument.
        loadedConfig.setClusterMode(ClusterConnectionMode.MULTIPLE);

        return submitTask(() -> {
            ActiveConnection connection;

            try {
                connection = connectInternal(loadedConfig, progressTracker, null);
            } catch (ConnectionException exception) {
                return null;
            }

            return closeIfInterrupted(connection);
        });
    }

    /**
     * Raises the saved recent count by one, capped at MAX_RECENT_CONNECTIONS. At 8 it returns
     * without saving, so settings are written only when the count changes.
     */
    private void bumpRecentCount() {
        int recentCount = Settings.getInstance().getRecentCount();

        if(recentCount >= MAX_RECENT_CONNECTIONS) {
            return;
        }

        recentCount += 1;

        Settings.getInstance().setRecentCount(recentCount);
        Settings.getInstance().save();
    }

    /**
     * Takes tracked items in refresh-state order and drops hidden paths unless the edition is
     * enterprise. It keeps only the first recentCount of those, then loads each item through the
     * cache and drops the ones that come back null. The limit runs before the null filter, so a
     * count of 3 with one unloadable item returns 2 configs.
     */
    public Collection<ConnectionConfig> getOpenConnections() {
        return getRefreshState().getItems().stream()
                .filter(tracked -> FeatureGuard.getInstance().getEdition() == Edition.ENTERPRISE || ConnectionConfig.isHidden(tracked.getMetadata().getPath()) == false)
                .limit(Settings.getInstance().getRecentCount())
                .map(ResourceCache.INSTANCE::ensureResourceContentIsCached)
                .filter(Objects::nonNull)
                .map(tracked -> (ConnectionConfig) tracked.getConfig())
                .collect(Collectors.toList());
    }

    /**
     * A null slot selects every item with any assigned quick slot; a non-null slot selects only
     * items whose slot matches it. Hidden paths are dropped unless the edition is enterprise, and
     * items the cache cannot load are skipped. No recent-count limit applies here.
     */
    public List<ConnectionConfig> listByQuickSlot(final QuickConnectSlot slot) {
        return getRefreshState().getItems().stream()
                .filter(tracked -> (slot == null && ConnectionConfig.slotOf(tracked.getMetadata().getQuickSlot()) != null) || (slot != null && ConnectionConfig.slotOf(tracked.getMetadata().getQuickSlot()) == slot))
                .filter(tracked -> FeatureGuard.getInstance().getEdition() == Edition.ENTERPRISE || ConnectionConfig.isHidden(tracked.getMetadata().getPath()) == false)
                .map(ResourceCache.INSTANCE::ensureResourceContentIsCached)
                .filter(Objects::nonNull)
                .map(tracked -> (ConnectionConfig) tracked.getConfig())
                .collect(Collectors.toList());
    }

    /**
     * Connects once, without retry. On a live connection it stamps lastConnected with the current
     * time, stops the heartbeat and marks the connection active. A ConnectionException leaves the
     * result null. The final interrupt check closes and discards a connection made after the
     * calling thread was interrupted.
     */
    private ActiveConnection connectOnce(final ConnectionConfig config, final ProgressTracker progressTracker, final ReplicaSetMember member) {
        ActiveConnection connection = null;
        try {
            connection = connectInternal(config, progressTracker, member);

            if(connection.isConnected()) {
                connection.getConfig().setLastConnected(Instant.now());
                connection.stopHeartbeat();
                connection.markActive();
            }
        } catch (ConnectionException e) {
            //connection will be null in this case
        }

        return closeIfInterrupted(connection);
    }

    @Deprecated
    public ActiveConnection connectByName(final String name) throws ConnectionException {
        ConnectionConfig config = null;
        for (final ConnectionConfig candidate : getConnections()) {
            if (candidate.getName().equals(name)) {
                config = candidate;
                break;
            }
        }

        if (config == null) {
            return null;
        }

        return openConnection(config);
    }

    final ActiveConnection openConnection(final ConnectionConfig config) throws ConnectionException {
        return connectionService.open(config);
    }

    /**
     * Without a tracker, it tries to build a default progress dialog on the parent shell. If SWT
     * fails there, it logs the error and goes on with a null tracker. Any ProgressTrackerDialog,
     * given or built, gets the read-only flag before the service connects with the optional
     * initial member.
     */
    private ActiveConnection connectInternal(final ConnectionConfig config, ProgressTracker progressTracker, final ReplicaSetMember initialMember) throws ConnectionException {
        if (progressTracker == null) {
            try {
                Logger.warn("No progress tracker: Providing default ProgressTrackerDialog");
                progressTracker = createProgressDialog(getParentShell());
                ((ProgressTrackerDialog) progressTracker).setConfig(config);
            } catch (SWTException | SWTError e) {
                Logger.error(e, "Failed to get a Shell for a default ProgressTrackerDialog. ");
            }
        }

        if(progressTracker instanceof ProgressTrackerDialog) {
            final ProgressTrackerDialog progressTrackerDialog = (ProgressTrackerDialog) progressTracker;
            progressTrackerDialog.setReadOnly(ReadOnlyFlags.of(FeatureGuard.hasFeature(Feature.READ_ONLY_LOCK) && config.isReadOnly()));
        }

        return connectionService.connect(config, progressTracker, initialMember);
    }

    /**
     * The cancel callback calls this manager's closeDialog; it does not call anything on the
     * progress dialog itself.
     */
    public ProgressTrackerDialog createProgressDialog(final Shell shell) {
        final ProgressTrackerDialog dialog = new ProgressTrackerDialog(shell);
        CancelCallback callback = () -> {
            closeDialog();
        };

        dialog.setCancelCallback(callback);
        return dialog;
    }

    /**
     * Opens a modal selection dialog with the first stored connection preselected, or nothing when
     * there are none. It returns the chosen config, or null when the dialog does not end with OK.
     * The finally block clears the dialog reference on every path, including exceptions.
     */
    public ConnectionConfig selectConnection(final Shell shell) {
        try {
            connectionDialog = new ConnectionDialog(shell, this, DialogMode.SELECT);

            final List<ConnectionConfig> connections = getConnections();
            connectionDialog.setSelection(connections.isEmpty() == false ? connections.get(0) : null);

            if (connectionDialog.open() != Window.OK) {
                return null;
            }

            return connectionDialog.getSelectedConfig();
        } finally {
            clearDialog();
        }
    }

    @Override
    public boolean editConnection(final UUID id, final List<ConnectionNode> availableParents) {
        final ConnectionConfig editing = findConnection(id);
        if (null == editing) {
            return false;
        }

        final ConnectionEditor editor = new ConnectionEditor(getParentShell(), this);
        editor.setTitle("Edit Connection");
        editor.setConnectionId(id);

        try {
            editor.setConfig(editing);
        } catch (IllegalArgumentException exception) {
            MessageDialogs.showError(getParentShell(), "Error", exception);
            return false;
        }

        editor.setParents(availableParents);

        // A one-element array lets the validator lambda record the choice, since a local boolean
        // cannot be assigned inside a lambda.
        final boolean[] saveAsNew = new boolean[1];
        editor.setSaveValidator(() -> {
            // isSameConnection does not compare names, so an edit that changes only the name
            // passes even while the connection is open.
            boolean confirmed = GuiController.getInstance().getTree().isOpen(editing.getId()) == false || isSameConnection(editing, editor.getConfig());
            if (confirmed == false) {
                confirmed = MessageDialogs.confirm(getParentShell(), "Connection currently in use", "Changes to a connection cannot be saved while the connection is open in the connections tree. Do you wish to save the changes as a new connection instead?", "Save as new connection");
                saveAsNew[0] = confirmed;
            } else {
                saveAsNew[0] = false;
            }
            return confirmed;
        });

        if (Window.OK != editor.open()) {
            if (Telemetry.isEnabled()) {
                UsageEvents.record(ZonedDateTime.now(), "Connection Manager", editor.getConfig().getName(), "Edit", false);
            }
            return false;
        }

        final ConnectionConfig edited = editor.getConfig();
        editor.applyChanges();

        // The color reset goes to the stored config's appearance, not to the edited copy.
        if(editor.isColorReset()) {
            Logger.debug("resetting connection color");
            editing.getAppearance().resetColor();
        }

        // Save-as-new skips the Edit telemetry record and the isSameNode check;
        // saveAsNewConnection records its own New Connection event.
        if (saveAsNew[0]) {
            return saveAsNewConnection(edited, editor);
        }

        if (Telemetry.isEnabled()) {
            UsageEvents.record(ZonedDateTime.now(), "Connection Manager", editor.getConfig().getName(), "Edit", true);
        }

        if (isSameNode(editing, edited)) {
            applyProfile(edited, editor.getProfileName());
            return true;
        }

        return false;
    }

    /**
     * Picks the first free name among all entries, whatever their parent, by appending " (n)".
     * With "Prod" and "Prod (1)" taken, "Prod" becomes "Prod (1)", which is taken, then "Prod
     * (2)", which is used. A fresh random id and secondary id make it a separate entry. It is
     * appended, and then the editor's profile is applied.
     */
    private boolean saveAsNewConnection(ConnectionConfig edited, ConnectionEditor editor) {
        final Set<String> entryNames = getConnectionEntries().stream().map(SharedConnectionEntry::getName).collect(Collectors.toSet());
        String name = edited.getName();

        int suffix = 1;
        while (entryNames.contains(name)) {
            name = String.format("%s (%d)", edited.getName(), suffix);
            suffix += 1;
        }

        edited.setName(name);
        edited.setId(UUID.randomUUID());
        edited.setSecondaryId(UUID.randomUUID());

        insertNode(-1, edited);

        if (Telemetry.isEnabled()) {
            UsageEvents.record(ZonedDateTime.now(), "Connection Manager", editor.getConfig().getName(), "New Connection", true);
        }

        applyProfile(edited, editor.getProfileName());
        return true;
    }

    /**
     * Does nothing for null or when no profile manager exists. A null or empty profile name passes
     * the connection to storeConnection. A named profile is saved for this connection only when it
     * exists and isNameTaken reports false for this id. Any exception is shown in an error dialog.
     */
    private void applyProfile(ConnectionConfig connection, String profileName) {
        if (connection == null) {
            return;
        }

        final Optional<ProfileManager> profileManager = ProfileManagerHolder.getProfileManager();
        profileManager.ifPresent(manager -> {
            try {
                if (profileName == null || profileName.isEmpty()) {
                    manager.storeConnection(connection);
                } else if (manager.hasProfile(profileName) && manager.isNameTaken(profileName, connection.getId()) == false) {
                    manager.saveProfile((CredentialProfile) manager.findProfileByName(profileName), connection.getId(), "Connection Manager");
                }
            } catch (Exception exception) {
                MessageDialogs.showError(getParentShell(), "Error", exception);
            }
        });
    }

    @Override
    public void onUpdated(Collection<ConnectionConfig> configs) {
        super.onUpdated(configs);

        final Optional<ProfileManager> profileManager = ProfileManagerHolder.getProfileManager();

        if(profileManager.isEmpty()) {
            return;
        }

        for(final ConnectionConfig config : configs) {
            try {
                profileManager.get().storeConnection(config);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    @Override
    protected void onRemoved(Collection<ConnectionConfig> removed) {
        int recentCount = Settings.getInstance().getRecentCount();

        // Zero means no recent entries are listed, so there is nothing to lower and no save.
        if(recentCount == 0) {
            return;
        }

        final Collection<ConnectionConfig> openConnections = getOpenConnections();

        for(ConnectionConfig config : removed) {
            if(openConnections.contains(config)) {
                recentCount -= 1;
            }

            if(recentCount == 0) {
                break;
            }
        }

        Settings.getInstance().setRecentCount(recentCount);
        Settings.getInstance().save();
    }

    @Override
    void insertAfterEntry(UUID id) {
        ConnectionConfig config = null;
        QueryMetadata source = null;
        int index = -1;

        final List<QueryMetadata> entries = getConnectionEntries();
        for(QueryMetadata entry : entries) {
            if(id.equals(entry.getId()) == false) {
                continue;
            }

            // indexOf searches again from the start and returns the first entry equal to this one.
            index = entries.indexOf(entry);

            source = ResourceCache.INSTANCE.ensureResourceContentIsCached(entry);
            if(source != null) {
                config = (ConnectionConfig) source.getConfig();
            }

            break;
        }

        if(null == config) {
            return;
        }

        duplicateAt(config, index + 1);
    }

    /**
     * Clones the config with a new random id and a name made unique among entries that share its
     * parent. It carries over the source's credential-profile name when the profile manager finds
     * one, then runs the duplicate editor flow at the given index. Returns false for null or when
     * that flow is cancelled.
     */
    protected boolean duplicateAt(final ConnectionConfig config, final int index) {
        if(config == null) {
            return false;
        }

        final ConnectionConfig clone = new ConnectionConfig(config);
        clone.setId(UUID.randomUUID());
        final List<String> names = getConnectionEntries().stream().filter(entry -> Objects.equals(entry.getParentId(), config.getParentId())).map(SharedConnectionEntry::getName).toList();
        clone.setName(CollectionUtils.uniqueName(clone.getName(), names));

        final Optional<ProfileManager> profileManager = ProfileManagerHolder.getProfileManager();
        String name = "";
        if (profileManager.isPresent()) {
            final CredentialProfile profile = profileManager.get().findProfile(config.getId());
            if(profile != null) {
                name = profile.getName();
            }
        }

        return addConnection(clone, true, index, name) != null;
    }

    public RefreshState getRefreshState() {
        return refreshState;
    }

    public ConnectionDialog getConnectionDialog() {
        return connectionDialog;
    }

    @Override
    public List<ConnectionExtension> getExtensions() {
        return extensions;
    }

    /**
     * Same as the five-argument connectAsync, with no profile name.
     */
    public ListenableFuture startConnect(final ConnectionConfig config, final ConnectionIntent intent, final ProgressTracker progressTracker, ReplicaSetMember initialMember) {
        return connectAsync(config, intent, progressTracker, initialMember, null);
    }

    /**
     * Needs a parent shell and throws NullPointerException without one. Unless this is a test, an
     * enterprise URI must be an available feature. The config is then resolved, through the named
     * profile when a name and a profile manager exist. Every failed check logs a failed connect on
     * the event bus, and the last two return null. Non-test connects to a config not already open
     * in the tree raise the recent count, and the connect itself runs in a submitted task.
     */
    public ListenableFuture connectAsync(final ConnectionConfig config,
                                         final ConnectionIntent intent,
                                         final ProgressTracker progressTracker,
                                         final ReplicaSetMember initialMember,
                                         String profileName) {
        final Shell parent = getParentShell();
        if (parent == null) {
            EventBus.INSTANCE.logConnected(config, intent, false);
            throw new NullPointerException("Failed to select a parent shell.");
        }

        if(!intent.equals(ConnectionIntent.TEST_CONNECTION) && config.usesEnterpriseUri() && FeatureGuard.isFeatureAvailable(getParentShell(), Feature.ENTERPRISE_URI) == false) {
            EventBus.INSTANCE.logConnected(config, intent, false);
            return null;
        }

        final ConnectionConfig loadedConfig;
        if (ProfileManagerHolder.getProfileManager().isPresent() && profileName != null && profileName.isEmpty() == false) {
            loadedConfig = resolveConfig(config, parent, profileName);
        } else {
            loadedConfig = resolveConfig(config, parent);
        }

        if (loadedConfig == null) {
            EventBus.INSTANCE.logConnected(config, intent, false);
            return null;
        }
        
        if(intent != ConnectionIntent.TEST_CONNECTION) {
            if (GuiController.getInstance().getTree().getOpenConnections().contains(loadedConfig) == false) {
               bumpRecentCount();
            }
        }

        return submitTask(() -> connectAndLog(loadedConfig, intent, progressTracker, initialMember));
    }

    /**
     * Logs success on the event bus when connectOnce produced a connection and failure when it
     * returned null, so each call logs exactly once.
     */
    private ActiveConnection connectAndLog(final ConnectionConfig config, 
                                           final ConnectionIntent intent,
                                           final ProgressTracker progressTracker, 
                                           final ReplicaSetMember initialMember) {

        ActiveConnection connection = connectOnce(config, progressTracker, initialMember);
        if(connection != null) {
            EventBus.INSTANCE.logConnected(config, intent, true);
        } else {
            EventBus.INSTANCE.logConnected(config, intent, false);
        }
        
        return connection;
    }

    /**
     * Reads the interrupt flag without clearing it. When the flag is set, the connection is closed
     * and null is returned; a null connection just passes through closeConnection. If closing
     * throws, a warning is logged and the original connection is returned, because the assignment
     * to null is skipped.
     */
    private ActiveConnection closeIfInterrupted(ActiveConnection connection) {
        if(Thread.currentThread().isInterrupted()) {
            Logger.debug("Connection thread interrupted, closing {0}", connection);

            try {
                closeConnection(connection);
                connection = null;
            } catch (Exception exception) {
                Logger.warn(exception);
            }
        }

        return connection;
    }

    /**
     * These overloads default readOnly to false and the profile name to null.
     */
    public ConnectionConfig resolveConfig(final ConnectionConfig config, final Shell shell) {
        return resolveConfig(config, shell, false);
    }

    public ConnectionConfig resolveConfig(final ConnectionConfig config, final Shell shell, String profileName) {
        return resolveConfig(config, shell, false, profileName);
    }

    public ConnectionConfig resolveConfig(final ConnectionConfig config, final Shell shell, final boolean readOnly) {
        return resolveConfig(config, shell, readOnly, null);
    }

    /**
     * Works on a copy of config. First promptMissing fills in missing details. Then, by auth mode,
     * the user is asked for a user name and password, which are written to the copy. Then the user
     * is asked for the client certificate's key password when SSL client certificates apply.
     * Returns null when any prompt returns true, and in read-only mode wherever one of these
     * credential prompts would be shown. The copy is returned with the original's secondary id.
     */
    public ConnectionConfig resolveConfig(final ConnectionConfig config, final Shell shell, final boolean readOnly, String profileName) {
        // usePrivateKey holds whether the stored username is non-empty and gates the auth-mode
        // prompts. useClientCertificate holds whether the stored private-key password is non-empty
        // and is one condition of the certificate prompt.
        final boolean usePrivateKey = !config.getUsername().isEmpty();
        final boolean useClientCertificate = !config.getPrivateKeyPassword().isEmpty();
        
        ConnectionConfig clone = new ConnectionConfig(config);
        
        //prompt for any missing information
        if (ConnectionConfig.promptMissing(clone, shell, profileName)) {
            return null;
        }

        //prompt for the connection's credential(s) if required
        if (usePrivateKey) {
            // SHA1 and SHA256 share one case. Each case builds its message from the first host, or
            // an empty string when there are no hosts, and writes the entered values only to the
            // copy, passing false to setPassword.
            switch (config.getAuthMode()) {
                case SHA1:
                case SHA256: {
                    if (readOnly) {
                        return null;
                    }

                    final String server = config.getHosts().isEmpty() ? "" : config.getHosts().get(0);
                    // A true result from promptForCredentials ends resolution with null, as in
                    // each prompt below.
                    if (ConnectionConfig.promptForCredentials(shell, "Authentication: Database", String.format("Please provide the authentication details to connect to your MongoDB server.%nThey will be used to connect to:%n%nServer: %s%nDatabase: %s%n", server, config.getDatabase()), config,
                            (password) -> {
                                clone.setPassword(password, false);
                            },
                            (username) -> {
                                clone.setUsername(username);
                            }, AuthPromptType.USER_AND_PASSWORD)) {
                        return null;
                    }
                    break;
                }
                case LDAP: {
                    if (readOnly) {
                        return null;
                    }

                    final String server = config.getHosts().isEmpty() ? "" : config.getHosts().get(0);
                    if (ConnectionConfig.promptForCredentials(shell, "Authentication: LDAP", String.format("Please provide the authentication details to connect to your MongoDB database.%nThey will be used to connect to:%n%n%s%n", server), config,
                            (password) -> {
                                clone.setPassword(password, false);
                            },
                            (username) -> {
                                clone.setUsername(username);
                            }, AuthPromptType.USER_AND_PASSWORD)) {
                        return null;
                    }
                    break;
                }
                case MONGODB_AWS: {
                    if (readOnly) {
                        return null;
                    }

                    final String server = config.getHosts().isEmpty() ? "" : config.getHosts().get(0);
                    if (ConnectionConfig.promptForCredentials(shell, "Authentication: AWS Identity and Access Management (IAM)", String.format("Please provide the authentication details to connect to your MongoDB database.%nThey will be used to connect to:%n%n%s%n", server), config,
                                                                (password) -> {
                                                                    clone.setPassword(password, false);
                                                                },
                                                                (username) -> {
                                                                    clone.setUsername(username);
                                                                }, AuthPromptType.MONGODB_AWS)) {
                        return null;
                    }
                    break;
                }
                // Other auth modes get no credential prompt here.
                default: {
                    // do nothing
                    break;
                }
            }
        }
        
        // Needs all four: SSL enabled, client-certificate use, a non-empty stored private-key
        // password and a non-empty client certificate value.
        if (config.isSslEnabled() && config.usesClientCertificate() && useClientCertificate && !Strings.isNullOrEmpty(config.getClientCertificate())) {
            if (readOnly) {
                return null;
            }
            
            final String server = config.getHosts().isEmpty() ? "" : config.getHosts().get(0);
            if (ConnectionConfig.promptForCredentials(shell, 
                                                      "SSL - Client-side Certificate", 
                                                      String.format("Please provide the authentication details for your Client Certificate.%n%nClient Certificate: %s%n%nYour Client Certificate will be used to connect to:%n%s%n", config.getClientCertificate(), server),
                                                      config,
                                                               (password) -> {
                                                                    clone.setPrivateKeyPassword(password, false);
                                                               },
                                                               (username) -> {},
                                                               AuthPromptType.CLIENT_CERTIFICATE)) {
                return null;
            }
        }
        
        clone.setSecondaryId(config.getSecondaryId());
        return clone;
    }

    /**
     * Asks for a name, then opens a new-connection editor on an empty config with the available
     * parents. It returns the editor's config on OK without inserting it, or null if either dialog
     * is cancelled.
     */
    public ConnectionConfig createNewConnection() {
        NameInputDialog nameInput = new NameInputDialog(getParentShell());
        if (nameInput.open() != Window.OK) {
            return null;
        }

        String name = nameInput.getEnteredName();

        ConnectionConfig config = new ConnectionConfig();
        ConnectionEditor editor = new ConnectionEditor(getParentShell(), this, name);
        editor.setTitle("New Connection");
        editor.setParents(getAvailableParents());
        editor.setConfig(config);

        if (editor.open() != Window.OK) {
            return null;
        }
        return editor.getConfig();
    }

    /**
     * Opens the editor on the given config and returns the editor's config on OK, or null
     * otherwise. Nothing is inserted or saved here.
     */
    public ConnectionConfig editConnection(ConnectionConfig cfg) {
        ConnectionEditor editor = new ConnectionEditor(getParentShell(), this, null);
        editor.setTitle("Edit Connection");
        editor.setParents(getAvailableParents());
        editor.setConfig(cfg);

        if (editor.open() != Window.OK) {
            return null;
        }
        return editor.getConfig();
    }

    /**
     * Shared by createConfig and duplicateAt. A new connection asks for a name first; duplicates
     * skip that step. On OK, the editor's config is linked to its parents, prepared and inserted,
     * and then its profile is saved or the connection is stored. Telemetry records New Connection
     * or Duplicate along with the outcome. Returns the saved config, or null on any cancel.
     */
    private ConnectionConfig addConnection(final ConnectionConfig config, final boolean duplicate, final int parentIndex, String profileName) {
        String configName = null;
        if (!duplicate) {
            NameInputDialog nameInput = new NameInputDialog(getParentShell());
            if (nameInput.open() != Window.OK) {
                return null;
            }
            configName = nameInput.getEnteredName();
        }
        ConnectionEditor editor = new ConnectionEditor(getParentShell(), this, configName);
        editor.setTitle("New Connection");
        editor.setParents(getConnectionDialog().getParents());
        editor.setConfig(config);
        editor.setInitialProfileName(profileName);

        ConnectionConfig saved = config;
        final int originalSize = getConnectionEntries().size();
        boolean result = (Window.OK == editor.open());
        if (result) {
            saved = editor.getConfig();
            editor.applyChanges();

            linkParents(saved, editor.getParentPath());
            // Shifts the target index by the change in entry count caused by linkParents, for
            // example 5 - (10 - 12) = 7 after two parent views were added; -1 still appends.
            int index = parentIndex < 0 ? -1 : parentIndex - (originalSize - getConnectionEntries().size());

            // A duplicate moved to another parent in the editor is appended instead, because its
            // index was taken among the source's siblings.
            if(duplicate && Objects.equals(config.getParentId(), saved.getParentId()) == false) {
                index = -1;
            }

            saved.prepareForSave();
            insertNode(index, saved);

            final Optional<ProfileManager> profileManager = ProfileManagerHolder.getProfileManager();
            if(profileManager.isPresent()) {
                final String name = editor.getProfileName();
                final CredentialProfile profile = (CredentialProfile) profileManager.get().findProfileByName(name);
                try {
                    // storeConnection is used when no profile has that name, or when isNameTaken
                    // reports the name for this id; otherwise the profile is saved for the new id.
                    if(profile == null || profileManager.get().isNameTaken(profile.getName(), saved.getId())) {
                        profileManager.get().storeConnection(saved);
                    } else {
                        profileManager.get().saveProfile(profile, saved.getId(), "duplicate");
                    }
                } catch (Exception exception) {
                    Logger.error(exception);
                }
            }
        }

        if (Telemetry.isEnabled()) {
            // On cancel, saved is still the config passed in, so the event carries that config's
            // name.
            UsageEvents.record(ZonedDateTime.now(), "Connection Manager", saved.getName(), duplicate ? "Duplicate" : "New Connection", result);
        }
        return result ? saved : null;
    }

    @Override
    public ConnectionConfig getConnection(final UUID id) {
        return super.findConnection(id);
    }
}
