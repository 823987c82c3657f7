/*
 * On selection, copies the text inside the [start, end] range held in a shared array to the
 * clipboard, trimmed of surrounding whitespace.
 */
package t3.utils.widgets;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ClipboardUtils;

class CopyTextListener extends SelectionAdapter {
		final SelectableStyledText table;
		final int[] range;

		CopyTextListener(SelectableStyledText table, int[] range) {
			this.table = table;
			this.range = range;
		}

		public void widgetSelected(SelectionEvent e) {
			// Reads range[0] up to range[1] - 1 at click time, so changes to the array after
			// construction take effect.
			ClipboardUtils.copy(table.getText(range[0], range[1] - 1).trim());
		}
	}
