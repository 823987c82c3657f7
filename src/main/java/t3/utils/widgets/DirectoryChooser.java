/*
 * Shows a titled directory dialog on a shell, optionally starting in a path set through the
 * chainable withFilterPath, and returns the chosen directory path.
 */
package t3.utils.widgets;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public class DirectoryChooser {
	private final Shell shell;
	private final String title;
	private String filterPath;

	public DirectoryChooser(Shell shell, String title) {
		this.shell = shell;
		this.title = title;
	}
	
	public DirectoryChooser withFilterPath(String filterPath) {
		this.filterPath = filterPath;
		return this;
	}

	public String open() {
		return DialogUtils.run(shell, () -> {
			DirectoryDialog dialog = new DirectoryDialog(shell);
			dialog.setText(title);
			// Without a filter path the dialog keeps its default start directory.
			if (filterPath != null) {
				dialog.setFilterPath(filterPath);
			}
			// The dialog returns null when the user cancels.
			return dialog.open();
		}, null);
	}
}
