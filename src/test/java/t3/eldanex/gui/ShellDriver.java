package t3.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives the dialogs that a test opens: acts on a dialog once it shows, runs the event loop until
 * something holds, presses buttons, chooses menu items and finds the controls of a kind.
 */
public final class ShellDriver {
    private ShellDriver() {
    }

    /**
     * Runs the action on the dialog with the title once it shows, from the event loop that it
     * opens.
     */
    public static void whenShown(String title, Consumer<Shell> action) {
        // A shell with a parent is a dialog, so the main window never matches.
        whenOpen(shell -> shell.getText().equals(title) && shell.getParent() != null, action);
    }

    /**
     * Runs the action on the first visible shell that matches, once there is one.
     */
    public static void whenOpen(Predicate<Shell> wanted, Consumer<Shell> action) {
        whenOpen(wanted, Integer.MAX_VALUE, action);
    }

    /**
     * Runs the action on the first visible shell that matches, once there is one; looks every 50 ms
     * and fails in the event loop when none has opened after that many looks.
     */
    public static void whenOpen(Predicate<Shell> wanted, int looks, Consumer<Shell> action) {
        Display display = Display.getDefault();
        display.timerExec(50, new Runnable() {
            // The count lives in this one runnable, so it persists across each rescheduling.
            private int tries;

            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && wanted.test(shell)) {
                        // Once an action has run, the timer is not set again.
                        action.accept(shell);
                        return;
                    }
                }
                // With Integer.MAX_VALUE looks this can never hold, so the two-argument overload
                // waits without limit.
                if (++tries > looks) {
                    throw new AssertionError("No such window opened");
                }
                display.timerExec(50, this);
            }
        });
    }

    /**
     * Runs the event loop until the condition holds; fails once the milliseconds have passed.
     */
    public static void waitUntil(long millis, BooleanSupplier condition) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The clock is checked only while the condition fails, so a condition that already
            // holds returns at once.
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // When no event is pending, the loop sleeps instead of spinning. The deadline is
            // checked again only after something wakes the display.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Runs the event loop until the condition holds or the milliseconds have passed.
     *
     * @return whether the condition holds at the end
     */
    public static boolean pumpUntil(long millis, BooleanSupplier condition) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // The condition is checked again, so one that came true on the last pass still counts.
        return condition.getAsBoolean();
    }

    /**
     * Presses the button, or chooses the radio button, whose text starts with the given one.
     */
    public static void press(Composite parent, String text) {
        // Mnemonic markers are stripped and the text is matched as a prefix. Only visible buttons
        // are searched, in tree order.
        Button button = Arrays.stream(findAll(parent, Button.class)).filter(b -> b.getText().replace("&", "").startsWith(text))
                .findFirst().orElseThrow(() -> new AssertionError("No button " + text));
        if ((button.getStyle() & SWT.RADIO) != 0) {
            // setSelection does not clear the other radio buttons of a group, so the siblings are
            // cleared by hand.
            Arrays.stream(button.getParent().getChildren()).filter(b -> b instanceof Button && (b.getStyle() & SWT.RADIO) != 0)
                    .forEach(b -> ((Button) b).setSelection(false));
            button.setSelection(true);
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * The first button under the parent, shown or not, whose text is exactly the given one; null if
     * there is none.
     */
    public static Button button(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            // Here the match is exact, without stripping "&", and hidden buttons count too.
            if (child instanceof Button button && button.getText().equals(text)) {
                return button;
            }
            if (child instanceof Composite composite) {
                Button found = button(composite, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the button under the parent, shown or not, whose text is exactly the given one.
     */
    public static void click(Composite parent, String text) {
        Button button = button(parent, text);
        if (button == null) {
            throw new AssertionError("No button " + text);
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Chooses the item that the texts lead to: an item of the menu, then one of that item's menu,
     * and so on.
     */
    public static void choose(Menu menu, String... texts) {
        MenuItem item = null;
        for (String text : texts) {
            // Every text after the first is looked up in the submenu of the item found before it.
            Menu items = item == null ? menu : item.getMenu();
            item = Arrays.stream(items.getItems()).filter(i -> i.getText().equals(text)).findFirst()
                    .orElseThrow(() -> new AssertionError("No menu item " + text));
        }
        item.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * The texts of the labels under the parent, shown or not, in order.
     */
    public static List<String> labels(Composite parent) {
        List<String> texts = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            if (child instanceof Label label) {
                texts.add(label.getText());
            } else if (child instanceof Composite composite) {
                texts.addAll(labels(composite));
            }
        }
        return texts;
    }

    /**
     * Returns the first visible match in depth-first order. When there is none, indexing the empty
     * array throws.
     */
    public static <T> T find(Composite parent, Class<T> type) {
        return findAll(parent, type)[0];
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] findAll(Composite parent, Class<T> type) {
        List<Object> found = new ArrayList<>();
        collect(parent, type, found);
        // Building an array of the requested element type lets the result be used as a T[].
        return found.toArray((T[]) java.lang.reflect.Array.newInstance(type, 0));
    }

    private static void collect(Composite parent, Class<?> type, List<Object> found) {
        for (Control child : parent.getChildren()) {
            // Only visible controls are collected, but the search still descends into every
            // composite.
            if (type.isInstance(child) && child.isVisible()) {
                found.add(child);
            }
            if (child instanceof Composite composite) {
                collect(composite, type, found);
            }
        }
    }
}
