package t3.eldanex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the dialogs that a test opens: acts on a dialog once it shows, presses buttons and finds
 * the visible controls of a kind.
 */
public final class ShellDriver {
    private ShellDriver() {
    }

    /**
     * Runs the action on the dialog with the title once it shows, from the event loop that it
     * opens.
     */
    public static void whenShown(String title, Consumer<Shell> action) {
        Display display = Display.getDefault();
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && shell.getText().equals(title) && shell.getParent() != null) {
                        action.accept(shell);
                        return;
                    }
                }
                display.timerExec(50, this);
            }
        });
    }

    /**
     * Presses the button, or chooses the radio button, whose text starts with the given one.
     */
    public static void press(Composite parent, String text) {
        Button button = Arrays.stream(findAll(parent, Button.class)).filter(b -> b.getText().replace("&", "").startsWith(text))
                .findFirst().orElseThrow(() -> new AssertionError("No button " + text));
        if ((button.getStyle() & SWT.RADIO) != 0) {
            Arrays.stream(button.getParent().getChildren()).filter(b -> b instanceof Button && (b.getStyle() & SWT.RADIO) != 0)
                    .forEach(b -> ((Button) b).setSelection(false));
            button.setSelection(true);
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    public static <T> T find(Composite parent, Class<T> type) {
        return findAll(parent, type)[0];
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] findAll(Composite parent, Class<T> type) {
        List<Object> found = new ArrayList<>();
        collect(parent, type, found);
        return found.toArray((T[]) java.lang.reflect.Array.newInstance(type, 0));
    }

    private static void collect(Composite parent, Class<?> type, List<Object> found) {
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && child.isVisible()) {
                found.add(child);
            }
            if (child instanceof Composite composite) {
                collect(composite, type, found);
            }
        }
    }
}
