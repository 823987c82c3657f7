/*
 * Copies the name text box's content into the export options on every modification, so the two
 * stay in step while typing.
 */
package t3.utils.export.fieldtree;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class NameTextListener implements ModifyListener {
	final ExportOptionsPanel optionsPanel;

	NameTextListener(ExportOptionsPanel optionsPanel) {
		this.optionsPanel = optionsPanel;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		optionsPanel.options.name = optionsPanel.nameText.getText();
	}
}
