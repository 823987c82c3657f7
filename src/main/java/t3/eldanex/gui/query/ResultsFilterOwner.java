package t3.eldanex.gui.query;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.library.tree.nodes.NameFilter;

/**
 * The search field above the saved-queries tree and the filter it sets: the tree shows the nodes
 * whose name holds the text, opened.
 */
class ResultsFilterOwner {
    final NameFilter filter = new NameFilter();
    final Text searchText;

    ResultsFilterOwner(Composite parent, EditorView view) {
        searchText = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchText.setMessage("Search saved queries");
        searchText.addListener(SWT.Modify, event -> {
            // Filters again on every change. The tree is expanded only while there is text, so
            // clearing the field keeps the current expansion.
            filter.setText(searchText.getText());
            view.viewer.refresh();
            if (!filter.getText().isEmpty()) {
                view.viewer.expandAll();
            }
        });
    }
}
