package t3.utils.keys;

import org.eclipse.swt.SWT;

import t3.utils.Platform;

/**
 * Actions that have the same key everywhere in the program.
 */
public enum ShortcutAction {
    /** Delete, or Command+Backspace on Mac. */
    GENERAL_REMOVE_ITEM(Platform.isMac() ? SWT.MOD1 : SWT.NONE, Platform.isMac() ? SWT.BS : SWT.DEL);

    private final int modifiers;
    private final int keyCode;

    /**
     * modifiers is an SWT modifier mask or SWT.NONE; keyCode is an SWT key code, matched the way
     * ShortcutMap matches it.
     */
    ShortcutAction(int modifiers, int keyCode) {
        this.modifiers = modifiers;
        this.keyCode = keyCode;
    }

    public int getModifiers() {
        return modifiers;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
