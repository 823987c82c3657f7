/*
 * Labels rows of the roles table. A Role shows its own name and icon, and any other element gets a
 * placeholder text and the default image.
 */
package t3.eldanex.gui.roles;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.aw.roles.Role;

class RoleLabelProvider
    extends ColumnLabelProvider {
    final RolesTab tab;

    RoleLabelProvider(final RolesTab tab) {
        this.tab = tab;
    }

    @Override
    public String getText(final Object element) {
        // A null element fails the instanceof test as well, so it is shown as "<unknown>" rather
        // than failing.
        return element != null && element instanceof Role ? ((Role)element).getName() : "<unknown>";
    }

    @Override
    public Image getImage(final Object element) {
        return null != element && element instanceof Role ? ((Role)element).getIcon() : super.getImage(element);
    }
}
