/*
 * Tests MemoryMonitor with a NotificationDisplay that records what it is asked to show and
 * dismiss. The first test swaps the monitor's private tenuredPool for a proxy that reports usage
 * from a scripted list of percentages, runs the event loop for a fixed time, and checks for three
 * shows followed by one dismiss. The second test checks that install sets the usage threshold of
 * the first heap pool that supports one to 85 percent of that pool's maximum.
 */
package t3.utils.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.eldanex.gui.notice.NotificationDisplay;
import t3.eldanex.gui.notice.NotificationMessage;
import t3.eldanex.gui.notice.NotificationType;

class MemoryMonitorTest {
    /**
     * MAX is 1000 MiB, or 1,048,576,000 bytes, so 90 percent of it is 943,718,400 bytes.
     */
    private static final long MAX = 1000L * 1024 * 1024;

    /**
     * Records what the monitor shows and dismisses.
     */
    private static final class RecordingDisplay implements NotificationDisplay {
        final List<String> log = new ArrayList<>();
        /**
         * This flag is set by show and cleared by dismiss, and isShowing reports it for every
         * type.
         */
        boolean showing;

        @Override
        public void dismiss(NotificationType type) {
            log.add("dismiss");
            showing = false;
        }

        @Override
        public boolean isShowing(NotificationType type) {
            return showing;
        }

        @Override
        public void show(NotificationMessage message) {
            log.add("show " + message.getType());
            showing = true;
        }
    }

    /**
     * A heap pool whose used share takes the given percentages, one per read; the last one stays.
     */
    private static MemoryPoolMXBean poolUsing(Integer... percents) {
        // Values are popped from the front while more than one remains, then the last one is read
        // with peek without being removed.
        Deque<Integer> usage = new LinkedList<>(List.of(percents));
        return (MemoryPoolMXBean) Proxy.newProxyInstance(MemoryMonitorTest.class.getClassLoader(),
                new Class<?>[] { MemoryPoolMXBean.class }, (proxy, method, args) -> {
                    int percent = usage.size() > 1 ? usage.pop() : usage.peek();
                    // Committed and max are both MAX, so used over max is exactly the scripted
                    // percentage; MAX × 100 still fits in a long.
                    return new MemoryUsage(0, MAX * percent / 100, MAX, MAX);
                });
    }

    @Test
    void warnsAfterTwoHighPollsInARowAndClosesAfterThreeLowOnes() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        try {
            RecordingDisplay notices = new RecordingDisplay();
            MemoryMonitor monitor = new MemoryMonitor(shell, notices);
            // The private field is replaced through reflection before start, so the monitor reads
            // the scripted pool from its first poll.
            Field pool = MemoryMonitor.class.getDeclaredField("tenuredPool");
            pool.setAccessible(true);
            // one read per poll, two more for each notice shown: a spike, a dip, two high polls
            // (warning), then low polls (updated twice, closed at the third)
            pool.set(monitor, poolUsing(90, 50, 90, 90, 90, 90, 70, 70, 70, 70, 70));
            monitor.start();

            Display display = Display.getDefault();
            // The loop runs for 12,000 ms and sleeps 10 ms whenever no event is pending, so timer
            // callbacks on the display still run.
            long end = System.currentTimeMillis() + 8 * 1500L;
            while (System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }

            String shown = "show " + NotificationType.CRITICAL_MEMORY_USAGE;
            // Three show calls come before the single dismiss.
            assertEquals(List.of(shown, shown, shown, "dismiss"), notices.log);
            assertFalse(notices.showing);
        } finally {
            shell.dispose();
        }
    }

    @Test
    void installArmsTheThresholdAt85PercentOfTheHeapPool() {
        Shell shell = new Shell(Display.getDefault());
        // The threshold is set on the JVM's own pool bean, so it can still be read after the shell
        // is disposed.
        new MemoryMonitor(shell, new RecordingDisplay()).install();
        shell.dispose();
        // This finds the first heap pool that supports a threshold.
        MemoryPoolMXBean pool = ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(bean -> bean.getType() == MemoryType.HEAP && bean.isUsageThresholdSupported())
                .findFirst()
                .orElseThrow();
        // With a pool maximum of 1000 bytes, for example, the expected threshold would be
        // Math.round(850.0) = 850.
        assertEquals(Math.round(0.85 * pool.getUsage().getMax()), pool.getUsageThreshold());
    }
}
