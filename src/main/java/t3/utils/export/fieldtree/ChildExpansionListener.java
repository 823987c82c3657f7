/*
 * When a tree node is expanded, asks the SQL editor to update each of its direct children;
 * collapsing does nothing.
 */
package t3.utils.export.fieldtree;

import java.util.List;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

class ChildExpansionListener implements ITreeViewerListener {
	final SqlFieldTreeEditor treeEditor;

	ChildExpansionListener(SqlFieldTreeEditor treeEditor) {
		this.treeEditor = treeEditor;
	}

	public void treeCollapsed(TreeExpansionEvent treeExpansionEvent) { }

	public void treeExpanded(TreeExpansionEvent treeExpansionEvent) {
		var expandedTreeEntry = (TreeEntry)treeExpansionEvent.getElement();
		// Only direct children are visited here; deeper entries are reached when their own parent
		// is expanded.
		for (TreeEntry child : (List<TreeEntry>)expandedTreeEntry.getChildren()) {
			treeEditor.updateEntry(child);
		}
	}
}
