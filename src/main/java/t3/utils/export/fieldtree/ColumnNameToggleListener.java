/*
 * Ties the name text box to its checkbox: the box is enabled only while checked, and the options'
 * name then takes the text, or becomes null when unchecked.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ColumnNameToggleListener extends SelectionAdapter {
	final ExportOptionsPanel optionsPanel;

	ColumnNameToggleListener(ExportOptionsPanel optionsPanel) {
		this.optionsPanel = optionsPanel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		optionsPanel.nameText.setEnabled(optionsPanel.nameCheckBox.getSelection());
		if (optionsPanel.nameText.getEnabled()) {
			optionsPanel.options.name = optionsPanel.nameText.getText();
		} else {
			optionsPanel.options.name = null;
		}
	}
}
