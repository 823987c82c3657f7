/*
 * Handles default selection (double-click or Enter) on saved query items. It loads the entry
 * asynchronously and then acts on the UI thread. If the target is an OpenMode, the entry goes
 * straight to the callback. Otherwise the saved-queries feature is checked first, an open dialog
 * is shown, and the chosen open mode is logged.
 */
package t3.eldanex.gui.query;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.GuiController;
import t3.library.tree.nodes.SavedQueryItem;
import t3.utils.Feature;
import t3.utils.FeatureGuard;
import t3.utils.eventbus.EventBus;
import t3.utils.usage.bookmark.model.LogSource;
import t3.utils.usage.bookmark.model.OpenMode;
import t3.utils.widgets.FutureUtils;

class OpenQueryListener extends SelectionAdapter {
    final Object target;
    final Consumer callback;

    final EditorView editor;

    OpenQueryListener(EditorView view, Object tgt, Consumer callback) {
        this.editor = view;
        this.target = tgt;
        this.callback = callback;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent event) {
        // The target decides the path: an OpenMode target hands the entry to the callback, and
        // anything else opens the dialog.
        boolean targetIsOpenMode = this.target instanceof OpenMode;
        if (event == null) {
            return;
        }
        if (event.item != null) {
            Object data = event.item.getData();
            if (data instanceof SavedQueryItem) {
                SavedQueryItem item = (SavedQueryItem) data;
                // Placeholder items have no entry to load, so they are ignored.
                if (item.isPlaceholder()) {
                    return;
                } else {
                    if (!targetIsOpenMode) {
                        // The feature gate applies only on the dialog path. It is passed the shell
                        // so it can tell the user when the feature is unavailable.
                        if (!FeatureGuard.isFeatureAvailable(this.editor.control.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
                            return;
                    }
                    // loadEntry completes off the UI thread, so each branch hops back through
                    // runAsyncIfNotDisposed. If the editor control is disposed by then, nothing
                    // happens.
                    item.loadEntry().thenAccept( entry -> {
                        if (targetIsOpenMode) {
                            FutureUtils.runAsyncIfNotDisposed(this.editor.control, () -> callback.accept(entry) );
                        } else {
                            FutureUtils.runAsyncIfNotDisposed(this.editor.control, () -> {
                                QueryOpenDialog dlg = new QueryOpenDialog(GuiController.getShell(), entry);
                                // The dialog returns an int, which OpenMode.fromOrdinal turns back
                                // into the mode that gets logged as a bookmark application.
                                int mode = dlg.open();
                                EventBus.INSTANCE.logBookmarkApplied(OpenMode.fromOrdinal(mode), LogSource.QUERY_MANAGER_DOUBLE_CLICK);
                            });
                        }
                    });
                }
            }
        }
        return;
    }
}
