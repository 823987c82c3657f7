package t3.eldanex.gui;

import java.util.Optional;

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
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionEnvironment;
import app.utils.connman.ConnectionManager;
import app.utils.connman.DialogContext;
import t3.eldanex.gui.notice.NotificationBanner;
import t3.eldanex.gui.tree.ConnectionTree;
import t3.eldanex.gui.notice.push.NotificationScheduler;
import t3.eldanex.gui.welcome.TutorialWindow;
import t3.eldanex.gui.welcome.WelcomeTab;
import t3.utils.FeatureGuard;
import t3.utils.ai.keystore.KeyStoreUnlocker;
import t3.utils.events.QuickstartProgress;
import t3.utils.registry.AppContext;
import t3.utils.settings.AppSettings;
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
    private static final String WINDOW_ID = "main";
    private static GuiController instance;

    private final Shell shell;
    private final Menu menuBar;
    private final Composite treePane;
    private final ConnectionTree tree;
    private final CTabFolder tabFolder;
    private final NotificationBanner banner;

    private GuiController(Display display) {
        shell = new Shell(display);
        shell.setText(FeatureGuard.getName());
        shell.setLayout(LayoutBuilder.create()
                .margins(0, 0, 0, 0)
                .spacing(0, 0)
                .build());

        menuBar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(menuBar);
        Menu fileMenu = addMenu("&File");
        addMenuItem(fileMenu, "&Connect...", () -> ConnectionManager.getInstance().showDialog(shell, DialogContext.FILE_MENU));
        addMenuItem(fileMenu, "Key Store &Password...", () -> KeyStoreUnlocker.setKeyStorePassword(shell));
        addMenuItem(fileMenu, "E&xit", shell::close);

        Menu helpMenu = addMenu("&Help");
        addMenuItem(helpMenu, "&Tutorial", () -> TutorialWindow.open(shell));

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
        tabFolder = new CTabFolder(sash, SWT.BORDER | SWT.CLOSE);
        sash.setWeights(1, 3);

        banner = new NotificationBanner(shell, SWT.NONE);

        openTab(WelcomeTab.getInstance(tabFolder), "Welcome");
        restoreWindowState();
        shell.addListener(SWT.Close, event -> {
            saveWindowState();
            AppContext.getInstance().save();
        });
    }

    public static void main(String[] args) {
        Display display = Display.getDefault();
        try {
            // Unlocked before anything reads the saved connections, whose passwords need the key.
            KeyStoreUnlocker.ensureKeyStoreUnlocked(null);
            instance = new GuiController(display);
            new MemoryMonitor(instance.shell, instance.banner).install();
            NotificationScheduler.start();
            QuickstartProgress.INSTANCE.initialize();
            instance.shell.open();
            while (!instance.shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (RuntimeException e) {
            Logger.error(e, "The program stopped on an error");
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

    /**
     * Shows the control as a new tab and selects it; closing the tab disposes the control.
     */
    public CTabItem openTab(Composite control, String title) {
        CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
        item.setText(title);
        item.setControl(control);
        item.addDisposeListener(event -> control.dispose());
        tabFolder.setSelection(item);
        return item;
    }

    /**
     * Opens a tab with the documents of the collection and their count.
     */
    public void openCollection(ConnectionEnvironment env, String database, String collection) {
        openTab(DataPanel.create(tabFolder, env, database, collection, NodeType.COLLECTION, Optional.empty()),
                collection);
    }

    /**
     * Lays the window's contents out again; may be called from any thread.
     */
    public void refresh() {
        FutureUtils.runAsyncIfNotDisposed(shell, () -> shell.layout(true, true));
    }

    Menu addMenu(String text) {
        MenuItem header = new MenuItem(menuBar, SWT.CASCADE);
        header.setText(text);
        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        header.setMenu(menu);
        return menu;
    }

    static MenuItem addMenuItem(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, event -> action.run());
        return item;
    }

    private void restoreWindowState() {
        WindowStateStore store = AppSettings.getInstance().getWindowStateStore();
        shell.setSize(store.loadSize(WINDOW_ID, new Point(1200, 800)));
        Point location = store.loadLocation(WINDOW_ID, null);
        if (location != null) {
            shell.setLocation(location);
        }
        shell.setMaximized(store.loadMaximized(WINDOW_ID, false));
    }

    private void saveWindowState() {
        WindowStateStore store = AppSettings.getInstance().getWindowStateStore();
        store.saveMaximized(WINDOW_ID, shell.getMaximized());
        if (!shell.getMaximized()) {
            store.saveSize(WINDOW_ID, shell.getSize());
            store.saveLocation(WINDOW_ID, shell.getLocation());
        }
    }
}
