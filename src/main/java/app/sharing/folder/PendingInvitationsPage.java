/*
 * Shows the pending shared-folder invitations as rows, with an Accept column and a Decline column.
 * Each row is a ButtonPanel wrapping one invitation from InvitationService. Each action column
 * draws its icon through IconLabelProvider. Through AcceptDeclineEditingSupport, a click passes
 * the row's invitation to the matching InvitationService method and then calls refreshInvitations,
 * which rebuilds the viewer input from the service.
 */
package app.sharing.folder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

import t3.team.SharedFolderInvitation;
import t3.team.sharing.InvitationService;
import t3.utils.TreeViewPanel;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.icons.IconType;
import t3.utils.viewers.StyledLabelAdapter;
import t3.utils.widgets.FutureUtils;

public class PendingInvitationsPage extends TreeViewPanel {

    final Image acceptImage = IconRegistry.getImage(IconType.TickGreen);
    final Image declineImage = IconRegistry.getImage(IconType.DeclineColour);
    protected TreeViewerColumn acceptColumn;
    protected TreeViewerColumn declineColumn;

    public PendingInvitationsPage(Composite parent) {
        super(parent);
        marginTop = FutureUtils.scaleY(5);
        marginBottom = FutureUtils.scaleY(7);
        indent = FutureUtils.scaleY(10);
        // Weights of 4, 1 and 1 split the width into sixths: a 600 pixel tree gives the name
        // column about 400 and each action column about 100.
        columnLayout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(4));
        acceptColumn = new TreeViewerColumn(viewer, SWT.NONE);
        columnLayout.setColumnData(acceptColumn.getColumn(), new ColumnWeightData(1));
        acceptColumn.getColumn().setText("Accept");
        acceptColumn.setLabelProvider(createLabelProvider("Accept", acceptImage));
        acceptColumn.setEditingSupport(createEditingSupport(
                (Consumer<SharedFolderInvitation>) InvitationService.INSTANCE::acceptSharedFolderInvitation));
        declineColumn = new TreeViewerColumn(viewer, SWT.NONE);
        columnLayout.setColumnData(declineColumn.getColumn(), new ColumnWeightData(1));
        declineColumn.getColumn().setText("Decline");
        declineColumn.setLabelProvider(createLabelProvider("Decline", declineImage));
        declineColumn.setEditingSupport(createEditingSupport(
                (Consumer<SharedFolderInvitation>) InvitationService.INSTANCE::declineSharedFolderInvitation));
        // Runs after both action columns are set up, so the first rows are shown with all three
        // columns.
        refreshInvitations();
    }

    /**
     * Replaces the whole input on each call, so a row whose invitation was accepted or declined
     * disappears once the service no longer returns that invitation.
     */
    final void refreshInvitations() {
        viewer.setInput(loadInvitations());
    }

    private ButtonPanel[] loadInvitations() {
        List<ButtonPanel> result = new ArrayList<>();
        InvitationService.INSTANCE.getTeamSharingFolderInvitations().forEach(invitation -> {
            result.add(new ButtonPanel(invitation));
        });
        return result.toArray(ButtonPanel[]::new);
    }

    private DelegatingStyledCellLabelProvider createLabelProvider(String intent, Image image) {
        return new IconLabelProvider(this, new StyledLabelAdapter(new ColumnLabelProvider()), image, intent);
    }

    /**
     * The raw Consumer is expected to take a SharedFolderInvitation, which is what
     * AcceptDeclineEditingSupport passes to it.
     */
    private EditingSupport createEditingSupport(Consumer action) {
        return new AcceptDeclineEditingSupport(this, getViewer(), action);
    }

}
