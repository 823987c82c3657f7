package app.sharing.folder;

import org.eclipse.jface.layout.TreeColumnLayout;

/**
 * Column widths by weight, leaving room for the vertical scroll bar.
 */
class ResourceColumnLayout extends TreeColumnLayout {

    ResourceColumnLayout() {
        // True makes the layout take the scroll bar's width off what the weights share out.
        super(true);
    }
}
