/*
 * Supplies the query-text part of the edit dialog for an aggregation item: a label and a
 * JSON-highlighted text editor filled with the item's normalized text. createItem first checks
 * that the edited text parses. It then turns the text into a new AggregationQueryType that keeps
 * the original id and parent id. A parse failure propagates as an exception to the caller.
 */
package t3.utils.saved.queries.bookmarks.edit;

import java.time.Instant;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.query.AggregationParser;
import t3.eldanex.gui.aggregation.query.AggregationQueryType;
import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.resources.QueryKind;
import t3.utils.NumberFormats;
import t3.utils.Platform;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.syntax.SyntaxLanguage;
import t3.utils.syntax.editor.TextEditor;

public class AggregationQueryEditor implements ItemEditor {
    private TextEditor aggregationEditor;
    /**
     * Item text passed through NumberFormats.normalize at construction; it is shown first and used
     * again if the editor is left blank.
     */
    private final String initialText;
    private final UUID uuid;
    private final UUID folderId;

    public AggregationQueryEditor(Composite parent, AggregationQueryType item) {
        initialText = NumberFormats.normalize(item.toString());
        // Id and parent id are captured before the controls exist, so createItem can give the new
        // entry the same identity as the edited one.
        uuid = item.getId();
        folderId = item.getParentId();
        createControls(parent);
    }

    private void createControls(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.CENTER).span(2, 1).grab(false, false).build());
        label.setText("Aggregation Query");

        aggregationEditor = new TextEditor(parent, Platform.isMac() ? SWT.NONE : SWT.BORDER, SyntaxLanguage.JAVA_JSON, 4);

        aggregationEditor.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).build());
        aggregationEditor.setText(initialText);

    }

    private String getAggregationText() {
        String text = aggregationEditor.getText();
        // A blank or whitespace-only editor falls back to the initial text, so clearing the editor
        // saves the original query rather than an empty one.
        if (StringUtils.isBlank(text)) {
            Logger.debug("Aggregation text is empty, using initial value to bookmark");
            text = initialText;
        }
        return text;
    }

    @Override
    public BookmarkEntry createItem() throws Exception {
        String text = getAggregationText();
        // Validation runs before the item is built, so text that fails to parse never yields an
        // item.
        validateAggregation(text);
        AggregationQueryType item = new AggregationQueryType(text, Instant.now());
        item.setId(uuid);
        item.setParentId(folderId);
        item.markChanged();

        return item;
    }

    // Throws if the aggregation text cannot be parsed
    private void validateAggregation(String text) throws Exception {
        new AggregationParser(text).parse();
    }

    @Override
    public 	QueryKind getKind() {
        return QueryKind.AGGREGATION;
    }
}
