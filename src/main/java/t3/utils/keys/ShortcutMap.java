package t3.utils.keys;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;

/**
 * Keys with the work they start. A letter is matched whatever its case, since SWT reports the
 * lower-case code for a letter key.
 */
public class ShortcutMap {
    private final Map<Long, Runnable> handlers = new HashMap<>();

    /**
     * @param modifiers SWT.MOD1, SWT.SHIFT... or SWT.NONE
     */
    public Binding onKeys(int modifiers, int keyCode) {
        return new Binding(key(modifiers, keyCode));
    }

    public Binding onAction(ShortcutAction action) {
        return onKeys(action.getModifiers(), action.getKeyCode());
    }

    /**
     * The work bound to the keys, or null.
     */
    Runnable find(int modifiers, int keyCode) {
        return handlers.get(key(modifiers, keyCode));
    }

    private static long key(int modifiers, int keyCode) {
        // The modifiers go in the upper 32 bits, with bits outside MODIFIER_MASK dropped, and the
        // lower-cased key code goes below them. E.g. MOD1 with 'S' and with 's' give the same key.
        return ((long) (modifiers & SWT.MODIFIER_MASK) << 32) | Character.toLowerCase(keyCode);
    }

    /**
     * One key combination, waiting for its work.
     */
    public final class Binding {
        private final long key;

        private Binding(long key) {
            this.key = key;
        }

        public void handle(Runnable handler) {
            // A later binding of the same keys replaces the earlier one.
            handlers.put(key, handler);
        }
    }
}
