package t3.utils.keys;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Joins shortcut maps to controls.
 */
public final class KeyBindings {

    private KeyBindings() {
    }

    /**
     * Runs the map's work when its keys are pressed in the control. Each map installed on a
     * control adds to the ones before.
     */
    public static void install(Control control, ShortcutMap shortcuts) {
        // One listener for each map, and each listener looks only in its own map.
        control.addListener(SWT.KeyDown, event -> {
            Runnable handler = shortcuts.find(event.stateMask, event.keyCode);
            if (handler != null) {
                // Setting doit to false stops the control's own handling of a key that matched a
                // shortcut.
                event.doit = false;
                handler.run();
            }
        });
    }
}
