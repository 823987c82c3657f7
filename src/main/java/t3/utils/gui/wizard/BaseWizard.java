package t3.utils.gui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard whose finish button carries a label of its own.
 */
public abstract class BaseWizard extends Wizard {

    /**
     * Subclasses override this to name the finish button after what it does; the default is the
     * standard Finish label.
     */
    public String getFinishButtonLabel() {
        return IDialogConstants.FINISH_LABEL;
    }

    /**
     * Nothing is left to do once the pages are filled, so the wizard closes.
     */
    @Override
    public boolean performFinish() {
        return true;
    }

    /**
     * The dialog that shows the wizard, with the finish button labelled.
     */
    public WizardDialog createDialog(Shell shell) {
        return new WizardDialog(shell, this) {
            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                // The buttons exist only after the super call, so the label can be set only after
                // it.
                super.createButtonsForButtonBar(parent);
                Button finish = getButton(IDialogConstants.FINISH_ID);
                finish.setText(getFinishButtonLabel());
            }

            /**
             * The progress part has no stop button: its icon is an SVG image, which SWT loads only
             * with an SVG rasterizer that this program does not ship.
             */
            @Override
            protected ProgressMonitorPart createProgressMonitorPart(Composite composite, GridLayout layout) {
                // Passing false leaves out the stop button.
                return new ProgressMonitorPart(composite, layout, false);
            }
        };
    }
}
