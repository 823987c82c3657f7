/*
 * Opens a colour dialog from a menu selection, preselects the supplier's current colour when there
 * is one, and hands the chosen colour to the consumer; cancelling leaves the consumer uncalled.
 */
package t3.utils.widgets;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Menu;
import org.pmw.tinylog.Logger;

import t3.utils.gui.Colors;

class ColorPickerListener extends SelectionAdapter {
	final Menu menu;
	final Supplier colorSupplier;
	final Consumer colorConsumer;

	ColorPickerListener(Menu menu, Supplier colorSupplier, Consumer colorConsumer) {
		this.menu = menu;
		this.colorSupplier = colorSupplier;
		this.colorConsumer = colorConsumer;
	}

	public void widgetSelected(SelectionEvent e) {
		super.widgetSelected(e);
		
		ColorDialog colorDialog = new ColorDialog(menu.getShell());

		// The supplier is optional; with no supplier, or a null colour from it, the dialog opens
		// with its default colour. The supplier is called twice, once to test and once to read.
		if (colorSupplier != null && colorSupplier.get() != null) {
			colorDialog.setRGB(((Color)colorSupplier.get()).getRGB());
		}
		
		// Blocks until the dialog closes; null means the user cancelled.
		RGB rgb = colorDialog.open();
		if (rgb != null) {
			Logger.debug("selected color: " + rgb.toString());
			// Hands the consumer a colour from Colors rather than a new Color for the chosen
			// RGB.
			colorConsumer.accept(Colors.getColor(rgb));
		} else {
			Logger.debug("no color selected");
		}
	}
};
