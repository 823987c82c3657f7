/*
 * Renders the resolution column of the per-item conflict table: each row shows the text of its
 * current ConflictAction taken from the owning panel, in folder wording for folders, and rows
 * appear enabled only while the panel's tree is enabled.
 */
package app.sharing;

import org.eclipse.jface.viewers.StyledString;

import t3.library.tree.nodes.QueryTreeItem;
import t3.utils.widgets.BaseStyledLabelProvider;

class ResourceStyledLabelProvider extends BaseStyledLabelProvider {
    final ConflictResolutionPanel owner;

    ResourceStyledLabelProvider(ConflictResolutionPanel sp) {
        this.owner = sp;
    }

    @Override
    protected boolean isElementEnabled(Object ce) {
        return owner.tree.isEnabled();
    }

    @Override
    protected StyledString getStyledText(Object ce) {
        if (ce instanceof QueryTreeItem item) {
            return new StyledString(item.isFolder() ? owner.getResolution(ce).getTextToDisplayFolder() :
                    owner.getResolution(ce).getTextToDisplay());
        } else {
            return new StyledString("");
        }
    }
}
