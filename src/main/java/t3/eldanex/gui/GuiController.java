package t3.eldanex.gui;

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

import t3.eldanex.gui.notice.NotificationBanner;
import t3.eldanex.gui.welcome.WelcomeTab;
import t3.utils.FeatureGuard;
import t3.utils.registry.AppContext;
import t3.utils.settings.AppSettings;
import t3.utils.settings.WindowStateStore;
import t3.utils.widgets.GridDataBuilder;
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
        addMenuItem(fileMenu, "E&xit", shell::close);

        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        sash.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .build());
        treePane = new Composite(sash, SWT.BORDER);
        treePane.setLayout(LayoutBuilder.create()
                .margins(0, 0, 0, 0)
                .build());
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
            instance = new GuiController(display);
            new MemoryMonitor(instance.shell, instance.banner).install();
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
