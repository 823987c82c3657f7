/*
 * Supplies the SQL part of the edit dialog: a labeled, SQL-highlighted text editor filled with the
 * item's normalized text. createItem wraps the edited text, or the initial text if the editor is
 * blank, in a new SqlQueryType. That item is stamped with the current time and keeps the original
 * id and parent id. The SQL is not checked here.
 */
package t3.utils.saved.queries.bookmarks.edit;

import java.time.Instant;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.utils.sql.SqlQueryType;
import t3.resources.QueryKind;
import t3.utils.NumberFormats;
import t3.utils.Platform;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.syntax.SyntaxLanguage;
import t3.utils.syntax.editor.TextEditor;

public class SqlQueryEditor implements ItemEditor {
	private TextEditor sqlEditor;
	private final String initialText;
	private final UUID uuid;
	private final UUID folderId;
	
	public SqlQueryEditor(Composite parent, SqlQueryType item) {
		initialText = NumberFormats.normalize(item.toString());
		uuid = item.getId();
		folderId = item.getParentId();
		createControls(parent);
	}
	
	private void createControls(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.CENTER).span(2, 1).grab(false, false).build());
		label.setText("SQL Query");
		
		sqlEditor = new TextEditor(parent, Platform.isMac() ? SWT.NONE : SWT.BORDER, SyntaxLanguage.SQL, 4);
		
		sqlEditor.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).build());
		sqlEditor.setText(initialText);
	}
	
	private String getSqlText() {
		String text = sqlEditor.getText();
		// Whitespace-only or empty input falls back to the initial text, so clearing the editor
		// cannot save an empty query.
		if(StringUtils.isBlank(text)) {
			text = initialText;
		}
		return text;
	}
	
	@Override
	public BookmarkEntry createItem() {
		SqlQueryType item = new SqlQueryType(getSqlText(), Instant.now());
		// The original id lets EditQueryDialog's name-conflict check recognise this entry as the
		// one being edited; the parent id is later replaced by the dialog's selected folder.
		item.setId(uuid);
		item.setParentId(folderId);
		item.markChanged();
		
		return item;
	}
	
	@Override
	public QueryKind getKind() {
		return QueryKind.SQL_QUERY;
	}
}
