/*
 * Checks the tick labels of LineChartPanel's value axis: short numbers with K, M and B suffixes,
 * plain small numbers, and percentages after usePercentFormat. It also checks two NumberFormats
 * helpers, probability formatting and truncation.
 */
package t3.utils.gui.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.chart.NumberAxis;
import javafx.util.StringConverter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import t3.utils.NumberFormats;
import t3.utils.gui.charts.fx.swt.embed.EmbeddedComposite;

class ChartPanelTest {

    @Test
    void valueAxisTicksAreShortNumbersOrPercentages() {
        final Shell shell = new Shell(Display.getDefault());
        try {
            // An EmbeddedComposite is created in the shell before the panel is built.
            new EmbeddedComposite(shell, SWT.NONE);
            final LineChartPanel panel = new LineChartPanel();
            final StringConverter<Number> ticks = ((NumberAxis) panel.getXYChart().getYAxis()).getTickLabelFormatter();
            assertEquals("999", ticks.toString(999));
            // Suffixes keep up to two decimals and drop trailing zeros: 1500 gives 1.5K, 1,250,000
            // gives 1.25M, and -2e9 gives -2B.
            assertEquals("1.5K", ticks.toString(1500));
            assertEquals("1.25M", ticks.toString(1_250_000));
            assertEquals("-2B", ticks.toString(-2e9));
            assertEquals("0.25", ticks.toString(0.25));

            panel.usePercentFormat();
            // The formatter is read again after usePercentFormat; 0.1234 shows with one decimal as
            // 12.3%.
            assertEquals("12.3%", ((NumberAxis) panel.getXYChart().getYAxis()).getTickLabelFormatter().toString(0.1234));

            assertEquals("33.3%", NumberFormats.formatProbability(1 / 3.0));
            // The truncated result is 7 characters including the dots: 4 letters plus "...".
            assertEquals("abcd...", NumberFormats.truncate("abcdefghij", 7));
        } finally {
            // The shell is disposed in finally, so a failed assertion does not leave it open.
            shell.dispose();
        }
    }
}
