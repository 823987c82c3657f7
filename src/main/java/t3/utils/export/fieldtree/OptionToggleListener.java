/*
 * Keeps the option label and text field enabled exactly while the option checkbox is checked, and
 * records that checked state as the options' optionEnabled flag.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OptionToggleListener extends SelectionAdapter {
	final ExportOptionsPanel optionsPanel;

	OptionToggleListener(ExportOptionsPanel optionsPanel) {
		this.optionsPanel = optionsPanel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		optionsPanel.optionLabel.setEnabled(optionsPanel.optionCheckBox.getSelection());
		optionsPanel.optionText.setEnabled(optionsPanel.optionCheckBox.getSelection());
		optionsPanel.options.optionEnabled = optionsPanel.optionCheckBox.getSelection();
	}
}
