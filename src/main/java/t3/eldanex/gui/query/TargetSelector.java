/*
 * Builds a two-column row with a read-only connection combo and a namespace field, and turns the
 * choice back into a QueryTarget. The combo lists a "(none)" item followed by the saved
 * connections in the order ConnectionManager returned them, so combo index i maps to
 * connections.get(i - 1).
 */
package t3.eldanex.gui.query;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.target.QueryTarget;
import t3.resources.QueryKind;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Chooses where a saved query runs: one of the saved connections, or none, and the namespace on
 * it.
 */
public class TargetSelector extends Composite {
    private static final String NO_CONNECTION = "(none)";

    private final List<ConnectionConfig> connections;
    private final Combo connectionCombo;
    private final Text namespaceText;

    public TargetSelector(Composite parent, BookmarkEntry entry) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        setLayoutData(GridDataBuilder.create().grab(true, false).build());
        connections = ConnectionManager.getInstance().getConnections();
        new Label(this, SWT.NONE).setText("Connection");
        connectionCombo = new Combo(this, SWT.READ_ONLY | SWT.DROP_DOWN);
        connectionCombo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Index 0 is the no-connection item, and it stays selected until select is called.
        connectionCombo.add(NO_CONNECTION);
        connections.forEach(config -> connectionCombo.add(config.getName()));
        connectionCombo.select(0);
        new Label(this, SWT.NONE).setText("Namespace");
        namespaceText = new Text(this, SWT.SINGLE | SWT.BORDER);
        namespaceText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Only a hint: scripts are expected to name a database, other kinds a database and
        // collection.
        namespaceText.setMessage(entry.getItemType() == QueryKind.SCRIPT ? "database" : "database.collection");
    }

    /**
     * Selects the saved connection; null selects none.
     */
    public void select(ConnectionConfig connection) {
        // A connection not in the list gives indexOf -1, so index 0 and no connection; the third
        // listed connection, at list index 2, is combo index 3.
        connectionCombo.select(connection == null ? 0 : connections.indexOf(connection) + 1);
    }

    public void select(String namespace) {
        namespaceText.setText(StringUtils.defaultString(namespace));
    }

    public QueryTarget getSelectedTarget() {
        int index = connectionCombo.getSelectionIndex();
        // getSelectionIndex is -1 with no selection and 0 for "(none)"; both give a null
        // connection. The namespace is trimmed, and a blank one becomes null.
        return new QueryTarget(index <= 0 ? null : connections.get(index - 1), StringUtils.trimToNull(namespaceText.getText()));
    }
}
