/*
 * Receives pages of system.profile entries from a paging read and adds a generated shell command
 * to each entry as a string field. It then shows the page, or the error, in the view on the UI
 * thread, but only while the view's current execution is still the run this callback was made for.
 */
package t3.eldanex.gui.profiler;

import java.util.List;

import app.utils.document.CommandField;
import app.utils.document.FieldType;
import app.utils.document.KeyedDocument;
import t3.eldanex.gui.profiler.support.ProfileField;
import t3.utils.convert.DocumentConverter;
import t3.utils.data.paging.PageCallback;
import t3.utils.docsview.QueryExecution;
import t3.utils.docsview.ResultsView;
import t3.utils.widgets.FutureUtils;

/**
 * Hands a page of profiled operations to the view, each with the shell command written for it,
 * as long as the view still waits for this run.
 */
class ProfilerPageCallback implements PageCallback {
    private final ProfilerService service;
    private final ResultsView view;
    private final QueryExecution execution;

    ProfilerPageCallback(ProfilerService service, ResultsView view, QueryExecution execution) {
        this.service = service;
        this.view = view;
        this.execution = execution;
    }

    @Override
    public void pageRead(int start, List<KeyedDocument> documents, long total) {
        // Commands are generated on the thread that delivers the page, before anything is handed
        // to the UI thread.
        for (KeyedDocument document : documents) {
            String command = service.generateCommand(DocumentConverter.toDocument(document));
            document.addField(new CommandField(ProfileField.GENERATED_COMMAND.getFieldName(), FieldType.STRING, command));
        }
        FutureUtils.runAsyncIfNotDisposed(view.getControl(), () -> {
            // A run replaced through setExecution no longer matches and is dropped, so an older
            // page cannot overwrite a newer one.
            if (view.getExecution() == execution) {
                view.showPage(start, documents, total);
            }
        });
    }

    @Override
    public void failed(Throwable error) {
        FutureUtils.runAsyncIfNotDisposed(view.getControl(), () -> {
            // The same check applies to errors, so a failed run that has been replaced shows
            // nothing.
            if (view.getExecution() == execution) {
                view.showError(error);
            }
        });
    }
}
