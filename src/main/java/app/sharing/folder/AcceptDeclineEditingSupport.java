/*
 * Turns a click in an Accept or Decline cell into an immediate action instead of an edit. canEdit
 * admits only ButtonPanel rows. getCellEditor then hands the row's invitation to the given
 * consumer, asks the owning page to reload its invitations, and returns null so no cell editor
 * opens. getValue and setValue do nothing, since no value is ever edited.
 */
package app.sharing.folder;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;

import t3.team.SharedFolderInvitation;

class AcceptDeclineEditingSupport extends EditingSupport {

    final Consumer action;
    final PendingInvitationsPage owner;

    AcceptDeclineEditingSupport(PendingInvitationsPage owner, ColumnViewer viewer, Consumer action) {
        super(viewer);
        this.owner = owner;
        this.action = action;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {

        if (element instanceof ButtonPanel) {
            ButtonPanel panel = (ButtonPanel) element;
            SharedFolderInvitation invitation = panel.getInvitation();
            action.accept(invitation);
            owner.refreshInvitations();
        }
        return null;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof ButtonPanel;
    }

    @Override
    protected Object getValue(Object element) {
        return null;
    }

    @Override
    protected void setValue(Object element, Object value) {

    }
}
