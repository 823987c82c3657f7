package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;

/**
 * A dialog with a least size that keeps the size and place it was last given in this run, under its
 * settings prefix.
 */
public abstract class ExportModel extends Dialog {
    /**
     * These settings are static and kept only in memory, so bounds last for this run and are
     * shared by all instances with the same prefix.
     */
    private static final IDialogSettings bounds = new DialogSettings("dialogs");

    private final String settingsPrefix;
    private final boolean resizable;
    private Point defaultSize;
    private String title;

    /**
     * A resizable dialog that keeps its bounds under its class name.
     */
    protected ExportModel(Shell parentShell) {
        // A null prefix makes the settings section the runtime class name.
        this(parentShell, null, true);
    }

    protected ExportModel(Shell parentShell, String settingsPrefix, boolean resizable) {
        super(parentShell);
        this.settingsPrefix = settingsPrefix;
        this.resizable = resizable;
    }

    /**
     * The least size it opens with, in pixels at 96 dpi.
     */
    protected void setDefaultSize(int width, int height) {
        // Call this before the dialog opens; getInitialSize and createLabel read it.
        defaultSize = new Point(FutureUtils.scale(width), FutureUtils.scale(height));
    }

    protected void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // Without a title, the shell's text is left as super set it.
        if (title != null) {
            shell.setText(title);
        }
    }

    /**
     * Adds wrapped text that fills the width of the parent's grid.
     */
    protected Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        // wrapped text takes the dialog's width instead of widening it
        int width = defaultSize == null ? FutureUtils.scale(400) : defaultSize.x - FutureUtils.scale(40);
        // The width hint is the least width less 40 scaled pixels, or 400 scaled pixels when there
        // is none. For example, at a scale of 1 a least width of 500 gives 460.
        label.setLayoutData(GridDataBuilder.create().grab(true, false).hint(width, SWT.DEFAULT).build());
        return label;
    }

    /**
     * Adds a heading in the banner font.
     */
    protected Label createHeader(Composite parent, String text) {
        Label label = createLabel(parent, text);
        label.setFont(JFaceResources.getBannerFont());
        return label;
    }

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        // Each side is the larger of the computed and least size; for example, 300x500 against
        // 450x400 gives 450x500.
        return defaultSize == null ? size : new Point(Math.max(size.x, defaultSize.x), Math.max(size.y, defaultSize.y));
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // Dialogs given the same prefix share their bounds.
        String prefix = settingsPrefix == null ? getClass().getName() : settingsPrefix;
        IDialogSettings section = bounds.getSection(prefix);
        // The section is created on first use, so it is never null.
        return section == null ? bounds.addNewSection(prefix) : section;
    }

    @Override
    protected boolean isResizable() {
        // This is fixed at construction; the one-argument constructor makes the dialog resizable.
        return resizable;
    }
}
