/*
 * Draws one line series from ChartOptions into a LineChartPanel with a title and labelled axes,
 * and returns the JavaFX region. Points pair xValues and yValues by index. The loop follows
 * xValues, so yValues needs at least as many entries, and any extra y values are ignored.
 */
package t3.i.chart;

import java.util.List;

import javafx.scene.layout.Region;

import t3.utils.gui.chart.LineChartPanel;
import t3.utils.gui.chart.SeriesData;

/**
 * A line chart of the values of ChartOptions, with its title and labelled axes.
 */
public class FieldChart {
    private final ChartOptions options;

    public FieldChart(ChartOptions options) {
        this.options = options;
    }

    public Region build() {
        final LineChartPanel panel = new LineChartPanel();
        panel.setTitle(options.title);
        panel.getXYChart().getXAxis().setLabel(options.xLabel);
        panel.getXYChart().getYAxis().setLabel(options.yLabel);
        panel.setPrimaryTickLabelsVisible(true);
        panel.setSecondaryTickLabelsVisible(true);
        // The series is named after the chart title.
        final SeriesData series = new SeriesData(options.title, 0);
        for (int i = 0; i < options.xValues.size(); i++) {
            series.addPoint(options.xValues.get(i), options.yValues.get(i));
        }
        panel.setData(List.of(series));
        return panel.getComponent();
    }
}
