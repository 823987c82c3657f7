/*
 * On selection, copies to the clipboard the text that follows the range held in a shared array.
 */
package t3.utils.widgets;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ClipboardUtils;

class CopyTailTextListener extends SelectionAdapter {
		final SelectableStyledText table;
		final int[] range;

		CopyTailTextListener(SelectableStyledText table, int[] range) {
			this.table = table;
			this.range = range;
		}

		public void widgetSelected(SelectionEvent e) {
			// Starts two characters past range[1] and ends at text length minus two; the array is
			// read at click time, so later changes to it are seen.
			ClipboardUtils.copy(table.getText(range[1] + 2, table.getText().length() - 2));
		}
	}
