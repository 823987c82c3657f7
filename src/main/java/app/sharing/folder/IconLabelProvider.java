/*
 * A label provider for an action column of the invitations page: every row shows the same image
 * and action text. The text takes the qualifier style while the page's tree is disabled, so the
 * cells look inactive with it.
 */
package app.sharing.folder;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

import t3.utils.viewers.StyledLabelAdapter;

/**
 * A cell that reads as a button: the action's icon and name.
 */
class IconLabelProvider extends DelegatingStyledCellLabelProvider {
    private final PendingInvitationsPage page;
    private final Image image;
    private final String intent;

    IconLabelProvider(PendingInvitationsPage page, StyledLabelAdapter adapter, Image image, String intent) {
        super(adapter);
        this.page = page;
        this.image = image;
        this.intent = intent;
    }

    @Override
    public Image getImage(Object element) {
        return image;
    }

    @Override
    protected StyledString getStyledText(Object element) {
        return new StyledString(intent, page.getViewer().getTree().isEnabled() ? null : StyledString.QUALIFIER_STYLER);
    }
}
