package t3.utils.widgets;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.NamedThread;
import t3.utils.TextUtils;

public class FileChooser extends AbstractFileChooser {
	public FileChooser(Shell shell, String title) {
		super(shell, title);
	}

	protected FileChooser self() {
		return this;
	}

	/**
	 * Opens a dialog to allow to select a file. If a file is selected, reads the
	 * content of the file in a background thread. Uses the onRead argument to
	 * pass the file path and the read content to the caller. In case of error,
	 * invokes the onError handler, if any.
	 * 
	 * @param onError an optional error handler; if not set, the error is
	 *                logged
	 * @param onRead  the consumer to take the result
	 * @return the absolute path of the opened file, or null if the operation was
	 *         cancelled
	 */
	public String openAndRead(Consumer onError, BiConsumer onRead) {

		// Returns null when the dialog is cancelled, and nothing is read in that case.
		File file = chooseFile();
		if (file == null) {
			return null;
		}
		
		final String absolutePath = file.getAbsolutePath();

		// Reading happens on a background thread, so onRead and onError are called off the UI
		// thread.
		Runnable runnable = () -> {
			String content;
			try {
				content = TextUtils.decode(TextUtils.readBytes(Paths.get(absolutePath)));
			} catch (Exception e) {
				if (onError != null) {
					onError.accept(e);
				} else {
					Logger.error(e);
				}
				// On error, onRead is never called.
				return;
			}
			
			onRead.accept(absolutePath, content);
		};

		new NamedThread(runnable, "openFile").start();
		// Returns as soon as the read has started, before the file content is available.
		return absolutePath;
	}

	public File chooseFile() {
		return DialogUtils.run(shell, () -> {
			FileDialog fd = createDialog(SWT.OPEN);
			final String selected = fd.open();
			if (selected == null) {
				return null;
			}
			File file = new File(selected);
			// Remembers the file's folder so that the next dialog opens there.
			rememberDirectory(file.getParentFile().getPath());
			return file;
		}, null);
	}

	public List chooseFiles() {
		return DialogUtils.run(shell, () -> {
			FileDialog fd = createDialog(SWT.OPEN | SWT.MULTI);
			String selected = fd.open();
			if (selected == null) {
				// Cancelling the dialog gives an empty list, never null.
				return Collections.emptyList();
			}

			List<File> ret = DialogUtils.getSelectedFiles(fd);
			// Only the first file's folder is remembered.
			ret.stream()
					.findFirst()
					.ifPresent(f -> {
						rememberDirectory(f.getParentFile().getPath());
					});
			return ret;
		}, Collections.emptyList());
	}

	@Override
	protected Object thisInstance() {
		return self();
	}
}
