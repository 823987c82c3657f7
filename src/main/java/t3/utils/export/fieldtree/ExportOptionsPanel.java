package t3.utils.export.fieldtree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.export.ExportOptions;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The options of an export: a name of its own instead of the default one, and one option with a
 * value, each switched on by its checkbox.
 */
public class ExportOptionsPanel extends Composite {
	final ExportOptions options;
	final Button nameCheckBox;
	final Text nameText;
	final Button optionCheckBox;
	final Text optionText;
	final Label optionLabel;

	/**
	 * @param nameLabel   the checkbox text of the name, e.g. "Table name:"
	 * @param optionName  the checkbox text of the option, e.g. "Read the first"
	 * @param optionValue the option's value at first
	 * @param optionUnit  the text after the value, e.g. "documents"
	 */
	ExportOptionsPanel(Composite parent, ExportOptions options, String nameLabel, String optionName, String optionValue,
			String optionUnit) {
		super(parent, SWT.NONE);
		this.options = options;
		// Three columns: checkbox, text, unit. The name text spans the last two to reach the edge.
		setLayout(LayoutBuilder.create().numColumns(3).margins(0, 0, 0, 0).build());
		nameCheckBox = new Button(this, SWT.CHECK);
		nameCheckBox.setText(nameLabel);
		nameText = new Text(this, SWT.BORDER);
		nameText.setLayoutData(GridDataBuilder.create().span(2, 1).grab(true, false).build());
		// The name checkbox starts unticked, so its text starts disabled.
		nameText.setEnabled(false);
		nameCheckBox.addSelectionListener(new ColumnNameToggleListener(this));
		nameText.addModifyListener(new NameTextListener(this));
		optionCheckBox = new Button(this, SWT.CHECK);
		optionCheckBox.setText(optionName);
		// The option's three widgets take their starting state from options.optionEnabled, so the
		// caller sets it before building the panel.
		optionCheckBox.setSelection(options.optionEnabled);
		optionText = new Text(this, SWT.BORDER);
		optionText.setText(optionValue);
		// The option holds a short count, so its text gets a fixed width instead of grabbing
		// space.
		optionText.setLayoutData(GridDataBuilder.create().hint(80, SWT.DEFAULT).build());
		optionText.setEnabled(options.optionEnabled);
		optionLabel = new Label(this, SWT.NONE);
		optionLabel.setText(optionUnit);
		optionLabel.setEnabled(options.optionEnabled);
		optionCheckBox.addSelectionListener(new OptionToggleListener(this));
	}
}
