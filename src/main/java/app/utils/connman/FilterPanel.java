/*
 * A three-column row of label, search field and clear button. Every edit to the field runs the
 * owner's callback, and getFilter returns the current text in a form ready for matching.
 */
package app.utils.connman;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The filter above the connection list: the text to match and a button that clears it.
 */
class FilterPanel extends Composite {
    final Text text;

    FilterPanel(Composite parent, Runnable changed) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().numColumns(3).margins(0, 0, 0, 0).build());
        new Label(this, SWT.NONE).setText("Filter:");
        text = new Text(this, SWT.BORDER | SWT.SEARCH);
        text.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // The callback runs on each modification and gets no argument, so the owner must read
        // getFilter itself to re-filter while the user types.
        text.addModifyListener(event -> changed.run());
        final Button clear = new Button(this, SWT.PUSH);
        clear.setText("Clear");
        clear.addSelectionListener(new ClearTextListener(this, text));
    }

    String getFilter() {
        // Trims and lower-cases with the root locale, so the result does not depend on the user's
        // locale; e.g. "  Prod " gives "prod", and blank text gives an empty string.
        return text.getText().trim().toLowerCase(java.util.Locale.ROOT);
    }
}
