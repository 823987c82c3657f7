package t3.utils.swt.tabs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ConnectionEnvironment;
import app.utils.connman.ConnectionManager;
import t3.utils.Configurable;
import t3.utils.registry.StateMap;

/**
 * A tab of the main window that works on a database of one connection. It keeps the connection,
 * the controls whose values go into its saved state, and brings both back from that state.
 */
public abstract class BaseTab extends Composite {
    private ConnectionEnvironment context;
    /**
     * Keyed by state key and kept in registration order, so controls are saved and restored in
     * that order.
     */
    private final Map<String, Control> controls = new LinkedHashMap<>();

    protected BaseTab(Composite parent, int style, ConnectionEnvironment context) {
        super(parent, style);
        this.context = context;
    }

    /**
     * The connection, or null while a restored tab waits for it.
     */
    public ConnectionEnvironment getContext() {
        return context;
    }

    public abstract String getDatabase();

    /**
     * The collection the tab works on; none for a tab on a whole database.
     */
    public String getCollectionName() {
        return null;
    }

    /**
     * Reads the tab's contents from the server again.
     */
    public abstract void refresh();

    /**
     * The first read, once the tab is built.
     */
    public void initialize() {
        refresh();
    }

    public boolean canApply() {
        // False while a restored tab still waits for its connection, and once the tab is disposed.
        return context != null && !isDisposed();
    }

    /**
     * Applies the tab's settings to the main window when it has any, e.g. before the tab acts on
     * the server.
     */
    public void commitChanges() {
        if (this instanceof Configurable) {
            ((Configurable) this).apply();
        }
    }

    /**
     * The control's value is saved with the tab's state under the key.
     */
    public void registerControl(Control control, String key) {
        // A second control under the same key replaces the first.
        controls.put(key, control);
    }

    public void writeBaseState(StateMap state) {
        // Only combos, texts and buttons are saved; controls of other types are skipped.
        controls.forEach((key, control) -> {
            if (control instanceof Combo) {
                // A combo saves its selection index, not its text: -1 when nothing is selected.
                state.setValue(key, String.valueOf(((Combo) control).getSelectionIndex()));
            } else if (control instanceof Text) {
                state.setValue(key, ((Text) control).getText());
            } else if (control instanceof Button) {
                state.setValue(key, String.valueOf(((Button) control).getSelection()));
            }
        });
    }

    /**
     * Lays the tab out again after its controls were restored.
     */
    public void restoreLayout() {
        layout(true, true);
    }

    /**
     * Puts the saved control values back, then connects the saved connection ("connectionId") and
     * hands it to onRestored once open.
     */
    public void restoreConnection(StateMap state, Consumer<ConnectionEnvironment> onRestored) {
        controls.forEach((key, control) -> {
            Object value = state.getValue(key);
            // A key missing from the state leaves its control as it is.
            if (value == null) {
                return;
            }
            // Values are strings and are parsed back the way writeBaseState wrote them.
            if (control instanceof Combo) {
                ((Combo) control).select(Integer.parseInt((String) value));
            } else if (control instanceof Text) {
                ((Text) control).setText((String) value);
            } else if (control instanceof Button) {
                ((Button) control).setSelection(Boolean.parseBoolean((String) value));
            }
        });
        Object id = state.getValue("connectionId");
        // Without a saved connection the tab stays unconnected and onRestored is never called.
        if (id == null) {
            return;
        }
        // The saved id must be a UUID string; anything else throws IllegalArgumentException.
        ConnectionManager.getInstance().connect(UUID.fromString((String) id), getShell(), (old, result) -> {
            // The connect may finish after the tab was closed, and then its result is dropped; a
            // null result leaves the tab without a connection.
            if (result != null && !isDisposed()) {
                context = result;
                onRestored.accept(result);
            }
        });
    }

    /**
     * Runs now when the tab has its connection, else not at all.
     */
    public void runWhenConnected(Runnable runnable) {
        // Nothing is queued: a runnable given before the connection arrives never runs.
        if (context != null) {
            runnable.run();
        }
    }
}
