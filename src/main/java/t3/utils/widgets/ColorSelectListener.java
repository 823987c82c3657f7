/*
 * Passes one fixed colour, set when the listener is built, to the consumer on every selection,
 * ignoring the event itself.
 */
package t3.utils.widgets;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;

class ColorSelectListener extends SelectionAdapter {
	final Consumer consumer;
	final Color color;

	ColorSelectListener(Consumer consumer, Color color) {
		this.consumer = consumer;
		this.color = color;
	}

	public void widgetSelected(SelectionEvent e) {
		consumer.accept(color);
	}
}
