/*
 * Puts a label and a search box in a row above the field tree and recomputes the entries' match
 * flags on each change of the box. Every flag is cleared first, then each entry whose field name
 * holds the trimmed text, ignoring case, is flagged along with all its ancestors, so a deep match
 * keeps its path visible. The viewer is then refreshed, and fully expanded while a search is on.
 */
package t3.utils.export.fieldtree;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * Filters the field tree to the fields whose name holds the text typed, with the fields above
 * them.
 */
public class FieldSearchPanel extends Composite {
	boolean filterActive;
	final Text searchText;

	FieldSearchPanel(Composite parent, FieldTreeEditor treeEditor) {
		super(parent, SWT.NONE);
		setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
		setLayoutData(GridDataBuilder.create().grab(true, false).build());
		new Label(this, SWT.NONE).setText("Find field:");
		searchText = new Text(this, SWT.BORDER | SWT.SEARCH);
		searchText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		treeEditor.viewer.addFilter(new CheckedFilter(this));
		searchText.addModifyListener(event -> {
			String search = searchText.getText().trim();
			// Whitespace-only input counts as no search, so no entry gets flagged.
			filterActive = !search.isEmpty();
			// Clearing runs as its own pass because the marking pass sets ancestors, which a
			// combined pass could reset afterwards.
			for (Object object : treeEditor.rootEntry.getAllDescendants()) {
				((TreeEntry) object).setFilterMatch(false);
			}
			for (Object object : treeEditor.rootEntry.getAllDescendants()) {
				TreeEntry entry = (TreeEntry) object;
				if (filterActive && StringUtils.containsIgnoreCase(entry.getFieldName(), search)) {
					for (TreeEntry match = entry; match != null; match = match.getParent()) {
						match.setFilterMatch(true);
					}
				}
			}
			treeEditor.viewer.refresh();
			if (filterActive) {
				treeEditor.viewer.expandAll();
			}
		});
	}
}
