package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

import t3.utils.widgets.FutureUtils;

/**
 * A dialog with a least size that keeps the size and place it was last given in this run, under its
 * settings prefix.
 */
public abstract class ExportModel extends Dialog {
    private static final IDialogSettings bounds = new DialogSettings("dialogs");

    private final String settingsPrefix;
    private final boolean resizable;
    private Point defaultSize;

    protected ExportModel(Shell parentShell, String settingsPrefix, boolean resizable) {
        super(parentShell);
        this.settingsPrefix = settingsPrefix;
        this.resizable = resizable;
    }

    /**
     * The least size it opens with, in pixels at 96 dpi.
     */
    protected void setDefaultSize(int width, int height) {
        defaultSize = new Point(FutureUtils.scale(width), FutureUtils.scale(height));
    }

    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        return defaultSize == null ? size : new Point(Math.max(size.x, defaultSize.x), Math.max(size.y, defaultSize.y));
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings section = bounds.getSection(settingsPrefix);
        return section == null ? bounds.addNewSection(settingsPrefix) : section;
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }
}
