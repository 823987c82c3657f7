package t3.eldanex.gui.roles;

import static t3.eldanex.gui.ShellDriver.labels;
import static t3.eldanex.gui.ShellDriver.whenOpen;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs, as the roles and users tests meet them.
 */
final class AccessTestSupport {
    private AccessTestSupport() {
    }

    /**
     * Closes the next dialog that opens; the list receives its texts.
     */
    static List<String> closeNextDialog() {
        List<String> texts = new ArrayList<>();
        whenOpen(shell -> shell.getParent() != null, shell -> {
            texts.addAll(labels(shell));
            shell.close();
        });
        return texts;
    }
}
