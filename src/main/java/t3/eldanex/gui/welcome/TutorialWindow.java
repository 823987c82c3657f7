package t3.eldanex.gui.welcome;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

import t3.utils.FeatureGuard;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;
import t3.utils.tutorial.TutorialHost;
import t3.utils.tutorial.TutorialPage;
import t3.utils.tutorial.TutorialPageBuilder;
import t3.utils.widgets.FutureUtils;

/**
 * A window showing the tutorial: the quickstart features as steps. It keeps the user's
 * "don't show again" choice in the settings and shows at start unless that is set.
 */
public class TutorialWindow implements TutorialHost {
    private final Shell shell;

    private TutorialWindow(Shell parent) {
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setText("Tutorial");
        shell.setLayout(new FillLayout());
        TutorialPageBuilder builder = TutorialPage.create(shell, this, "help-menu")
                .withTitle("Getting started")
                .withSubtitle("Things to try in " + FeatureGuard.getName());
        // There is one step for each feature, in the enum's declaration order.
        for (WhatsNewFeature feature : WhatsNewFeature.values()) {
            builder.withStep(TutorialPage.createStep(feature.getTitle(), feature.getDescription()));
        }
        // If the page cannot be built, the shell is disposed before the error is rethrown. That
        // leaves no empty window behind, and open reports the failure.
        try {
            builder.build();
        } catch (SWTError e) {
            shell.dispose();
            throw e;
        }
        shell.setSize(FutureUtils.scale(760), FutureUtils.scale(640));
    }

    /**
     * Opens the tutorial, or tells the user why it cannot be shown.
     */
    public static void open(Shell parent) {
        TutorialWindow window;
        try {
            // Only SWTError is turned into a message, and any other failure reaches the caller.
            window = new TutorialWindow(parent);
        } catch (SWTError e) {
            MessageDialogs.showError(parent, "Tutorial", "The tutorial needs a web browser component, which could not be started.", e);
            return;
        }
        window.shell.open();
    }

    /**
     * Opens the tutorial at start, unless the user chose "don't show again".
     */
    public static void openAtStart(Shell parent) {
        // The setting is read on each call, so a choice saved earlier in the session counts.
        if (!AppSettings.getInstance().isTutorialDontShowAgain()) {
            open(parent);
        }
    }

    @Override
    public void saveTutorialDontShowAgain(boolean dontShowAgain) {
        AppSettings.getInstance().setTutorialDontShowAgain(dontShowAgain);
        // The settings are saved at once, so the choice is kept even if nothing else saves them.
        AppSettings.getInstance().save();
    }

    @Override
    public void dispose() {
        shell.dispose();
    }
}
