package app.utils.connman;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import t3.utils.Platform;

/**
 * Makes the read-only combo of the folders a resource can be saved in. On Linux it sits in a
 * composite of its own, which takes the combo's place in the parent's layout. Its tooltip tells
 * when the chosen folder cannot be saved to.
 */
public class LocationComboBuilder {
    private final Combo combo;

    public LocationComboBuilder(Composite parent, AtomicBoolean sharingDisabled) {
        Composite holder = parent;
        // On Linux the combo gets a FillLayout holder. Layout data meant for the parent's layout
        // belongs on that holder, not on the combo.
        if (Platform.isLinux()) {
            holder = new Composite(parent, SWT.NONE);
            holder.setLayout(new FillLayout());
        }
        combo = new Combo(holder, SWT.READ_ONLY | SWT.DROP_DOWN);
        // The tooltip is set again on each mouse enter, so it follows the current value of
        // sharingDisabled. Null removes it.
        combo.addListener(SWT.MouseEnter, event -> combo.setToolTipText(
                sharingDisabled.get() ? "You may not save to this shared folder; choose another." : null));
    }

    public Combo getCombo() {
        return combo;
    }
}
