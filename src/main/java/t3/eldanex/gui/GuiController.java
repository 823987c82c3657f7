/*
 * Builds and runs the application's one main window and lets other code reach it. main unlocks the
 * key store, builds the controller into the static instance and starts background services. It
 * then opens the shell and runs the SWT event loop until the shell is disposed, and always
 * disposes the display at the end. The constructor builds the menu bar, a sash holding the
 * connection tree and the tab folder, and the notification banner, then restores the saved window
 * bounds; closing the shell saves them again. Panels call back through getInstance to open tabs,
 * select a database in the tree and pass role changes to open roles tabs.
 */
package t3.eldanex.gui;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.installer.McpBundleInstaller;
import app.utils.connman.ConnectionEnvironment;
import app.utils.connman.ConnectionManager;
import app.utils.connman.DialogContext;
import eldanex.gui.agent.McpClientRegistry;
import secure.store.Crypter;
import t3.eldanex.gui.notice.NotificationBanner;
import t3.eldanex.gui.query.QueryPanel;
import t3.eldanex.gui.roles.RolesTab;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.eldanex.gui.notice.push.NotificationScheduler;
import t3.eldanex.gui.welcome.TutorialWindow;
import t3.eldanex.gui.welcome.WelcomeTab;
import t3.eldanex.gui.tree.Node;
import t3.utils.aw.roles.Role;
import t3.utils.FeatureGuard;
import t3.utils.NamedThread;
import t3.utils.ai.keystore.KeyStoreUnlocker;
import t3.utils.events.QuickstartProgress;
import t3.utils.registry.AppContext;
import t3.utils.settings.AppSettings;
import t3.utils.settings.PreferencesDialog;
import t3.utils.settings.WindowStateStore;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.widgets.MemoryMonitor;

/**
 * The main window: menu bar, connection tree on the left, tabs on the right and the notification
 * banner at the bottom.
 */
public final class GuiController {
    /**
     * Key under which the window state store keeps this window's size, location and maximized
     * flag. Both restoreWindowState and saveWindowState must use the same key.
     */
    private static final String WINDOW_ID = "main";
    /**
     * Set once in main. Until then getInstance returns null and getShell throws
     * NullPointerException.
     */
    private static GuiController instance;

    private final Shell shell;
    private final Menu menuBar;
    private final Composite treePane;
    private final ConnectionTree tree;
    private final CTabFolder tabFolder;
    private final NotificationBanner banner;
    /**
     * One Services per window, so every roles tab opened through openRoles shares one access
     * manager.
     */
    private final Services services = new Services();

    private GuiController(Display display) {
        shell = new Shell(display);
        shell.setText(FeatureGuard.getName());
        // Zero margins and spacing let the sash and the banner reach the shell's edges.
        shell.setLayout(LayoutBuilder.create()
                .margins(0, 0, 0, 0)
                .spacing(0, 0)
                .build());

        menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);
        Menu fileMenu = addMenu("&File");
        // An "&" in menu text makes the following letter the item's mnemonic; addMenuItem runs
        // each action when the item is selected.
        addMenuItem(fileMenu, "&Connect...", () -> ConnectionManager.getInstance().showDialog(shell, DialogContext.FILE_MENU));
        addMenuItem(fileMenu, "Saved &Queries", QueryPanel::open);
        addMenuItem(fileMenu, "Key Store &Password...", () -> KeyStoreUnlocker.setKeyStorePassword(shell));
        addMenuItem(fileMenu, "E&xit", shell::close);

        Menu editMenu = addMenu("&Edit");
        addMenuItem(editMenu, "&Preferences...", () -> new PreferencesDialog(shell).open());

        Menu helpMenu = addMenu("&Help");
        addMenuItem(helpMenu, "&Tutorial", () -> TutorialWindow.open(shell));

        // Horizontal sash: its first child, the tree pane, sits left and the tab folder right.
        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        sash.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .build());
        treePane = new Composite(sash, SWT.BORDER);
        treePane.setLayout(LayoutBuilder.create()
                .margins(0, 0, 0, 0)
                .build());
        tree = new ConnectionTree(treePane);
        tree.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        // SWT.CLOSE shows a close button on the tabs. Closing disposes the CTabItem, and openTab's
        // dispose listener then disposes the tab's control.
        tabFolder = new CTabFolder(sash, SWT.BORDER | SWT.CLOSE);
        // Weights 1 and 3 give the tree a quarter of the width, for example about 300 of 1200
        // pixels.
        sash.setWeights(1, 3);

        banner = new NotificationBanner(shell, SWT.NONE);

        openTab(WelcomeTab.getInstance(tabFolder), "Welcome");
        // Runs in the constructor, before main opens the shell, so the window first appears at its
        // saved bounds.
        restoreWindowState();
        // The window state is saved here, while the shell still exists and its size and location
        // can be read.
        shell.addListener(SWT.Close, event -> {
            saveWindowState();
            AppContext.getInstance().save();
            McpClientRegistry.closeAll();
        });
    }

    public static void main(String[] args) {
        Display display = Display.getDefault();
        try {
            // Unlocked before anything reads the saved connections, whose passwords need the key.
            // The history's data key is wrapped under the key, so a reset deletes the history.
            KeyStoreUnlocker.registerUnlockListener(Crypter::reset);
            // Runs before any GuiController exists, so no parent shell can be passed.
            KeyStoreUnlocker.ensureKeyStoreUnlocked(null);
            instance = new GuiController(display);
            // The memory monitor needs the shell and the banner, so it is installed only once the
            // constructor has returned.
            new MemoryMonitor(instance.shell, instance.banner).install();
            NotificationScheduler.start();
            QuickstartProgress.INSTANCE.initialize();
            if (McpBundleInstaller.isAiHelperPlusEnabled()) {
                // Runs on its own thread, so the window opens without waiting for the install.
                new NamedThread(() -> new McpBundleInstaller().install(), "MCP bundle installer").start();
            }
            instance.shell.open();
            // Called after shell.open so the tutorial has a visible parent.
            TutorialWindow.openAtStart(instance.shell);
            // readAndDispatch returns false when no event is waiting, and the thread then sleeps
            // until the next one. The loop ends once the shell is disposed, for example after File
            // > Exit.
            while (!instance.shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (RuntimeException e) {
            Logger.error(e, "The program stopped on an error");
            // The error is logged and rethrown; the finally block disposes the display either way.
            throw e;
        } finally {
            display.dispose();
        }
    }

    public static GuiController getInstance() {
        return instance;
    }

    public static Shell getShell() {
        return instance.shell;
    }

    public CTabFolder getTabFolder() {
        return tabFolder;
    }

    /**
     * The connection tree on the left.
     */
    public ConnectionTree getTree() {
        return tree;
    }

    public NotificationBanner getBanner() {
        return banner;
    }

    public Services getServices() {
        return services;
    }

    /**
     * Brings the shell to the front.
     */
    public void activateShell(Shell window) {
        // Acts on the window passed in, which need not be the main shell.
        window.forceActive();
    }

    /**
     * Selects the database of the connection in the connection tree.
     */
    public void applyDatabase(ConnectionEnvironment env, String database) {
        // Top-level items are taken to be connection nodes and are matched by connection id, not
        // by object. If no connection matches or no child node has that name, the selection stays
        // as it was.
        for (TreeItem item : tree.getViewer().getTree().getItems()) {
            Node connection = (Node) item.getData();
            // Passing true to setSelection makes the viewer reveal the selected node.
            if (connection.getConnection().getId().equals(env.getId())) {
                connection.getChildren().stream()
                        .filter(node -> node instanceof Node && ((Node) node).getName().equals(database))
                        .findFirst().ifPresent(node -> tree.getViewer().setSelection(new StructuredSelection(node), true));
            }
        }
    }

    /**
     * Tells the roles tabs of the database that a role was added there.
     */
    public void roleAdded(ConnectionEnvironment env, String database, Role role) {
        // The matching tabs are collected afresh on each call, so closed tabs are never told.
        rolesTabs(env, database).forEach(tab -> tab.onRoleAdded(role));
    }

    public void roleEdited(ConnectionEnvironment env, String database, Role role) {
        rolesTabs(env, database).forEach(tab -> tab.onRoleEdited(role));
    }

    public void rolesRemoved(ConnectionEnvironment env, String database, List<String> roleNames) {
        rolesTabs(env, database).forEach(tab -> tab.removeRolesByName(roleNames));
    }

    private List<RolesTab> rolesTabs(ConnectionEnvironment env, String database) {
        // Tabs without a connection are skipped. The database name must match exactly, since
        // equals is case-sensitive.
        return Arrays.stream(tabFolder.getItems()).map(CTabItem::getControl)
                .filter(control -> control instanceof RolesTab).map(control -> (RolesTab) control)
                .filter(tab -> tab.getContext() != null && tab.getContext().getId().equals(env.getId())
                        && tab.getDatabase().equals(database))
                .toList();
    }

    /**
     * Shows the control as a new tab and selects it; closing the tab disposes the control.
     */
    public CTabItem openTab(Composite control, String title) {
        CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
        item.setText(title);
        item.setControl(control);
        // Without this listener, closing a tab would leave its control undisposed inside the tab
        // folder.
        item.addDisposeListener(event -> control.dispose());
        tabFolder.setSelection(item);
        return item;
    }

    /**
     * Opens a tab with the documents of the collection and their count.
     */
    public void openCollection(ConnectionEnvironment env, String database, String collection) {
        // Optional.empty makes DataPanel.create build its own find of all documents in the
        // collection.
        openTab(DataPanel.create(tabFolder, env, database, collection, NodeType.COLLECTION, Optional.empty()),
                collection);
    }

    /**
     * Opens a tab with the roles of the database.
     */
    public void openRoles(ConnectionEnvironment env, String database) {
        // The title names the database, for example "Roles (admin)".
        openTab(RolesTab.create(tabFolder, this, env, services.getAccessManager(), database, null), "Roles (" + database + ")");
    }

    /**
     * Lays the window's contents out again; may be called from any thread.
     */
    public void refresh() {
        // layout(true, true) flushes cached sizes and lays out every descendant, not just the
        // shell's direct children.
        FutureUtils.runAsyncIfNotDisposed(shell, () -> shell.layout(true, true));
    }

    /**
     * Headers are added to the bar in call order, so the constructor's order of addMenu calls is
     * the menu bar's order.
     */
    Menu addMenu(String text) {
        MenuItem header = new MenuItem(menuBar, SWT.CASCADE);
        header.setText(text);
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        header.setMenu(menu);
        return menu;
    }

    /**
     * Static and package-private, so it works on any Menu, including those addMenu returns.
     */
    static MenuItem addMenuItem(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, event -> action.run());
        return item;
    }

    private void restoreWindowState() {
        WindowStateStore store = AppSettings.getInstance().getWindowStateStore();
        // Falls back to 1200 by 800 when no size was saved. Without a saved location, SWT places
        // the window.
        shell.setSize(store.loadSize(WINDOW_ID, new Point(1200, 800)));
        Point location = store.loadLocation(WINDOW_ID, null);
        if (location != null) {
            shell.setLocation(location);
        }
        // Maximizing last keeps the size and location set above as the normal bounds behind the
        // maximized window.
        shell.setMaximized(store.loadMaximized(WINDOW_ID, false));
    }

    private void saveWindowState() {
        WindowStateStore store = AppSettings.getInstance().getWindowStateStore();
        store.saveMaximized(WINDOW_ID, shell.getMaximized());
        // The bounds are stored only when not maximized, so a maximized session never overwrites
        // the normal bounds that restoreWindowState reapplies.
        if (!shell.getMaximized()) {
            store.saveSize(WINDOW_ID, shell.getSize());
            store.saveLocation(WINDOW_ID, shell.getLocation());
        }
    }
}
