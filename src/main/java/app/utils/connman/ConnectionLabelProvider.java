/*
 * Supplies the text and color of a connection table column. Each connection item shows its server
 * label's display name. It falls back to the feature guard's name when the label is missing or its
 * name is empty. The connection that the table's tracker marks as current is drawn in dark gray.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.FeatureGuard;

class ConnectionLabelProvider extends ColumnLabelProvider {

    final ConnectionTable owner;

    ConnectionLabelProvider(ConnectionTable conns) {
        this.owner = conns;
    }

    @Override
    public Color getForeground(Object element) {
        if (element instanceof ConnectionItem) {
            ConnectionItem conn = (ConnectionItem) element;
            return owner.tracker.isCurrent(conn) ?
                    Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY)
                    : super.getForeground(element);
        }
        return super.getForeground(element);
    }

    @Override
    public String getText(Object element) {

        // Any other element, including null, gets an empty string.
        if (element != null && element instanceof ConnectionItem) {
            final ServerLabel label = ((ConnectionItem) element).getServerLabel();
            final String displayName = label != null ? label.getDisplayName() : "";

            return displayName.isEmpty() ? FeatureGuard.getName() : displayName;
        } else {
            return "";
        }
    }
}
