/*
 * Reuses the field selection dialog for choosing weighted fields, changing only its title and the
 * message shown in the dialog area.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.document.KeyedDocument;
import t3.utils.gui.dialogs.FieldSelectionDialog;

/**
 * Dialog that lets the user choose the weighted fields.
 *
 */
public class WeightFieldsDialog extends FieldSelectionDialog {

	public WeightFieldsDialog(Shell parentShell, KeyedDocument doc) {
		super(parentShell, doc);
		setTitle("Choose Weighted Field(s)");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The label text is set after super.createDialogArea returns, so it replaces any text the
		// parent gives it.
		Control c = super.createDialogArea(parent);
		messageLabel.setText("Or choose fields for which you want to set a weight");
		return c;
	}

}
