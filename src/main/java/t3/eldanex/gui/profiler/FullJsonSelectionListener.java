/*
 * Opens a JSON dialog for the document currently selected in the host viewer and logs a usage
 * event first; when nothing is selected the click does nothing.
 */
package t3.eldanex.gui.profiler;

import org.bson.Document;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.profiler.support.ProfileField;
import t3.utils.eventbus.EventBus;
import t3.utils.convert.DocumentConverter;
import app.utils.document.KeyedDocument;
import t3.utils.widgets.FutureUtils;

class FullJsonSelectionListener extends SelectionAdapter {
    final DocumentViewer host;

    FullJsonSelectionListener(DocumentViewer host) {
        this.host = host;
    }

    public void widgetSelected(SelectionEvent event) {
        KeyedDocument selected = host.getSelectedDocument();
        if (null != selected) {
            EventBus.INSTANCE.logQueryProfilerOpenViewFullJson();
            Document document = DocumentConverter.toDocument(selected);
            // The generated-command field is removed from the converted document before it is
            // shown, so that field does not appear in the dialog.
            document.remove(ProfileField.GENERATED_COMMAND.getFieldName());
            FutureUtils.showJsonDialog(host.control.getShell(), document);
        }

    }
}
