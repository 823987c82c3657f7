/*
 * Hides tree elements that do not match the search panel's filter while that filter is active;
 * with the filter off, every element passes.
 */
package t3.utils.export.fieldtree;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

class CheckedFilter extends ViewerFilter {
	final FieldSearchPanel searchPanel;

	CheckedFilter(FieldSearchPanel searchPanel) {
		this.searchPanel = searchPanel;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Each element is cast to TreeEntry here, so the viewer must hold only tree entries.
		if (searchPanel.filterActive) {
			// only show entries that match the filter
			return ((TreeEntry)element).isFilterMatch();
		}

		return true;
	}
}
