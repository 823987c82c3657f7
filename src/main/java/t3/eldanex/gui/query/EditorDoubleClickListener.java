/*
 * Double-clicking in the editor view opens whatever that view currently has selected, by calling
 * openSelected.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class EditorDoubleClickListener extends MouseAdapter {
    final EditorView view;

    EditorDoubleClickListener(EditorView view) {
        this.view = view;
    }

    @Override
    public void mouseDoubleClick(MouseEvent event) {
        this.view.openSelected();
    }
}
