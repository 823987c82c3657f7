package t3.eldanex.gui.roles;

import static t3.eldanex.gui.ShellDriver.labels;
import static t3.eldanex.gui.ShellDriver.whenOpen;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * The dialogs, as the roles and users tests meet them.
 */
final class AccessTestSupport {
    private AccessTestSupport() {
    }

    /**
     * Closes the next dialog that opens (not a window such as the tutorial); the list receives its
     * texts.
     */
    static List<String> closeNextDialog() {
        List<String> texts = new ArrayList<>();
        // Only modal shells with a parent count, so a top-level window opening first is not taken.
        // The list stays empty until such a dialog shows.
        whenOpen(shell -> shell.getParent() != null && (shell.getStyle() & SWT.APPLICATION_MODAL) != 0, shell -> {
            texts.addAll(labels(shell));
            shell.close();
        });
        return texts;
    }
}
