/*
 * Supplies the script part of the edit dialog: a labeled text editor filled with the item's
 * normalized text. createItem wraps the edited text, or the initial text if the editor is blank,
 * in a new ScriptQueryType. That item is stamped with the current time and carries the original id
 * and parent id. Unlike the aggregation editor, no parsing check is done.
 */
package t3.utils.saved.queries.bookmarks.edit;

import java.time.Instant;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.bookmarks.BookmarkEntry;
import t3.eldanex.gui.script.ScriptQueryType;
import t3.resources.QueryKind;
import t3.utils.NumberFormats;
import t3.utils.Platform;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.syntax.SyntaxLanguage;
import t3.utils.syntax.editor.TextEditor;

public class ShellScriptEditor implements ItemEditor {
	private TextEditor scriptText;
	private final String initialText;
	private final UUID uuid;
	private final UUID folderId;
	
	public ShellScriptEditor(Composite parent, ScriptQueryType item) {
		initialText = NumberFormats.normalize(item.toString());
		uuid = item.getId();
		folderId = item.getParentId();
		createControls(parent);
	}
	
	private void createControls(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(GridDataBuilder.create().align(SWT.LEFT, SWT.CENTER).span(2, 1).build());
		label.setText("Shell Script");
		
		scriptText = new TextEditor(parent, Platform.isMac() ? SWT.NONE : SWT.BORDER, SyntaxLanguage.JAVA_JSON, 4);
		
		scriptText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).build());
		scriptText.setText(initialText);
		
	}
	
	private String getScriptText() {
		String text = scriptText.getText();
		// Blank input, including input of only whitespace, keeps the initial text instead of
		// saving an empty script.
		if(StringUtils.isBlank(text)) {
			text = initialText;
		}
		return text;
	}
	
	@Override
	public BookmarkEntry createItem() {
		ScriptQueryType item = new ScriptQueryType(getScriptText(), Instant.now());
		// Reusing the original id makes EditQueryDialog treat a same-named entry with this id as
		// itself rather than as a conflict; markChanged flags the new item as modified.
		item.setId(uuid);
		item.setParentId(folderId);
		item.markChanged();
		
		return item;
	}
	
	@Override
	public QueryKind getKind() {
		return QueryKind.SCRIPT;
	}
}
