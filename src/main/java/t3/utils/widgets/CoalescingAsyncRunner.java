package t3.utils.widgets;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;

/**
 * Coalesces multiple UI-thread refresh requests into a single asyncExec per
 * burst. Multiple calls to {@link #schedule()} issued while a refresh is
 * pending collapse into one call to {@link #runAsync()}.
 */
public abstract class CoalescingAsyncRunner {

	private final AtomicBoolean pending = new AtomicBoolean();

	protected abstract void runAsync();

	public final void schedule() {
		// Only the first call of a burst posts work; later calls return until the flag is cleared.
		if (!pending.compareAndSet(false, true))
			return;
		Display d = Display.getCurrent();
		if (d == null)
			d = Display.getDefault();
		if (d == null || d.isDisposed()) {
			// Reset so a later schedule can try again once a display exists.
			pending.set(false);
			return;
		}
		d.asyncExec(() -> {
			// Cleared before running, so a schedule made during runAsync posts a fresh run instead
			// of being dropped.
			pending.set(false);
			runAsync();
		});
	}
}
