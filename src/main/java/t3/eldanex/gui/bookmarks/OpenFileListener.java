/*
 * Handles SWT widget selection by passing the path fixed at construction to the given FileOpener,
 * so each selection reopens that same path.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenFileListener extends SelectionAdapter {

    final FileOpener opener;
    final String path;

    OpenFileListener(FileOpener opener, String path) {
        this.opener = opener;
        this.path = path;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        opener.openFile(path);
    }

}
