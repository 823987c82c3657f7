/*
 * Watches one heap memory pool and drives a critical-memory notification from the SWT display
 * thread. install sets a usage threshold at 85% of the pool maximum and registers a listener; when
 * the threshold is crossed and no cycle is running, it requests a garbage collection and calls
 * start. start resets the counters and schedules check, which runs every 1.5 seconds on the
 * display thread and reschedules itself until the notification is dismissed, closed by the user,
 * or the shell is disposed.
 */
package t3.utils.widgets;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

import javax.management.NotificationEmitter;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.notice.NotificationDisplay;
import t3.eldanex.gui.notice.NotificationFactory;
import t3.eldanex.gui.notice.NotificationType;

/**
 * Implements a memory monitor. It observes the first heap memory pool that
 * supports usage thresholds, and updates the bottom notification to show
 * warnings while the usage is above 85%; the notification is closed once the
 * usage stays below 80%.
 */
public class MemoryMonitor {
	private final Shell shell;
	private final NotificationDisplay notifier;

	/**
	 * Guards against a second polling cycle starting while one is active.
	 */
	private boolean monitoring;
	private boolean notificationShown;
	/**
	 * Consecutive readings above 85% and below 80%; each resets to zero when a reading falls the
	 * other way.
	 */
	private int aboveUpperCount;
	private int belowLowerCount;
	/**
	 * Set by install, so install must run before start, check or showNotification.
	 */
	private MemoryPoolMXBean tenuredPool;

	private static final int POLL_INTERVAL_MS = 1500;

	/**
	 * The number of times the warning value must be above 85% before showing the
	 * warning notification.
	 */
	private static final int SHOW_THRESHOLD = 2;

	/**
	 * The number of times the value must be below 80% before auto-closing.
	 */
	private static final int CLOSE_THRESHOLD = 3;

	private static final long UPPER_PERCENT = 85L;
	private static final long LOWER_PERCENT = 80L;

	public MemoryMonitor(Shell shell, NotificationDisplay notifier) {
		this.shell = shell;
		this.notifier = notifier;

		this.monitoring = false;
		this.aboveUpperCount = 0;
		this.belowLowerCount = 0;
		this.notificationShown = false;
	}

	public void install() {
		tenuredPool = findTenuredPool();

		// Threshold in bytes: a maximum of 1,000,000,000 gives 850,000,000.
		long maxMemory = tenuredPool.getUsage().getMax();
		tenuredPool.setUsageThreshold(Math.round((UPPER_PERCENT / 100.0) * maxMemory));

		NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
		emitter.addNotificationListener((notification, handback) -> {
			if (notification.getType().equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
					FutureUtils.runAsync(() -> {
						if (!monitoring) {
							System.gc();
							start();
						}
					});
			}
		}, null, null);
	}

	public void start() {
		monitoring = true;
		aboveUpperCount = 0;
		belowLowerCount = 0;
		notificationShown = false;

		schedule();
	}

	/**
	 * timerExec must be called on the display thread, so arming the one-shot timer is itself
	 * posted to the display, and the timer posts check in turn.
	 */
	private void schedule() {
		final Display display = FutureUtils.getDisplay();
		
		FutureUtils.runOnDisplay(display, () -> {
			display.timerExec(POLL_INTERVAL_MS, () -> {			
				FutureUtils.runOnDisplay(display, this::check);
			});
		});
	}

	private void check() {
		if (shell.isDisposed()) {
			monitoring = false;
			Logger.info("Memory monitor update: Shell is disposed, stopping monitor.");
		} else {
			MemoryUsage usage = tenuredPool.getUsage();
			long max = usage.getMax();
			long used = usage.getUsed();

			// Divides before multiplying: a maximum of 1,000,000,050 gives limits of 850,000,000
			// and 800,000,000.
			long upperMemoryLimit = (max / 100L) * UPPER_PERCENT;
			long lowerMemoryLimit = (max / 100L) * LOWER_PERCENT;

			// A reading between the limits, such as 82%, resets both counters.
			if (used > upperMemoryLimit) {
				aboveUpperCount++;
				Logger.info("Memory above upper limit (" + aboveUpperCount + ")");
			} else {
				aboveUpperCount = 0;
				Logger.info("Memory below upper limit (" + aboveUpperCount + ")");
			}

			if (used < lowerMemoryLimit) {
				belowLowerCount++;
				Logger.info("Memory below lower limit (" + belowLowerCount + ")");
			} else {
				belowLowerCount = 0;
				Logger.info("Memory above lower limit (" + belowLowerCount + ")");
			}

			// Three consecutive low readings end the cycle without rescheduling, whatever the
			// notification state.
			if (belowLowerCount >= CLOSE_THRESHOLD) {
				Logger.info("Closing notification and stopping monitor.");
				notifier.dismiss(NotificationType.CRITICAL_MEMORY_USAGE);
				monitoring = false;
			} else if (!notificationShown) {
				if (aboveUpperCount >= SHOW_THRESHOLD) {
					Logger.info("Showing notification ...");
					showNotification();
				}
				schedule();
			} else if (!isNotificationOpen()) {
				Logger.info("User closed notification, stopping monitor.");
				monitoring = false;
			} else {
				Logger.info("Updating notification ...");
				showNotification();
				// A collection is requested only while the latest reading is above 85%.
				if (aboveUpperCount > 0) {
					System.gc();
				}
				schedule();
			}
		}
	}

	private boolean isNotificationOpen() {
		return notifier.isShowing(NotificationType.CRITICAL_MEMORY_USAGE);
	}

	private void showNotification() {
		notificationShown = true;
		notifier.show(NotificationFactory.criticalMemoryUsage(
				tenuredPool.getUsage().getUsed(),
				tenuredPool.getUsage().getMax()));
	}

	/**
	 * Returns the first listed heap pool that supports usage thresholds; with none, install fails
	 * with AssertionError.
	 */
	private static MemoryPoolMXBean findTenuredPool() {
		for (MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
			if (bean.getType() == MemoryType.HEAP && bean.isUsageThresholdSupported())
				return bean;
		}
		throw new AssertionError("Could not find tenured space");
	}
}
