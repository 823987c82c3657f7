package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log.LogContext;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log.LogWriter;
import t3.utils.syntax.SyntaxLanguage;
import t3.utils.syntax.editor.TextEditor;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The log part of the data masking tab: the session's messages and the actions done, each written
 * below the earlier ones.
 */
public class MaskingTabView extends Composite {
    private final LogContext logContext = new LogContext();
    final TextEditor logEditor;

    public MaskingTabView(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
        new Label(this, SWT.NONE).setText("Log");
        // Read-only, so the log changes only through flush.
        logEditor = new TextEditor(this, SWT.BORDER | SWT.READ_ONLY, SyntaxLanguage.PLAIN, 4);
        logEditor.setLayoutData(GridDataBuilder.create().grab(true, true).build());
    }

    public LogContext getLogContext() {
        return logContext;
    }

    /**
     * Writes what both logs hold to the log editor and empties them.
     */
    public void flush() {
        // Within one flush every primary message is written before any secondary one.
        LogWriter.write(logContext.getPrimaryLog(), logEditor, true);
        LogWriter.write(logContext.getSecondaryLog(), logEditor, true);
    }
}
