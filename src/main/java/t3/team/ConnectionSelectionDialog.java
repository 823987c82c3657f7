/*
 * Shows a dialog that lists the connections to be shared with their saved passwords, one label per
 * connection under a fixed heading.
 */
package t3.team;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionNode;
import t3.utils.gui.dialogs.ExportModel;

/**
 * Asks the user to confirm the connections that go with a share; their saved passwords go too.
 */
public class ConnectionSelectionDialog extends ExportModel {
    private final List<ConnectionNode> connections;

    public ConnectionSelectionDialog(Shell shell, List<ConnectionNode> connections) {
        super(shell);
        this.connections = connections;
        setDialogTitle("Share connections");
        setDefaultSize(400, -1);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The labels go into the composite the superclass built, which this cast requires it to
        // be.
        Composite area = (Composite) super.createDialogArea(parent);
        createLabel(area, "These connections will be shared, with their saved passwords:");
        for (ConnectionNode connection : connections) {
            // A ConnectionConfig shows its description; any other node shows its id through
            // String.valueOf, which prints null for a null id.
            createLabel(area, connection instanceof ConnectionConfig config ? config.getDescription() : String.valueOf(connection.getId()));
        }
        return area;
    }
}
