package t3.utils.gui.chart;

import java.util.List;

import javafx.scene.chart.Axis;
import javafx.scene.chart.XYChart;
import javafx.util.Pair;

/**
 * A chart panel over an XY chart: each SeriesData becomes a series of its points, with the x
 * values passed through the panel's x mapper.
 */
public abstract class XYChartPanel extends ChartPanel {

    protected XYChartPanel(XYChart chart) {
        super(chart);
    }

    /**
     * The chart given to the constructor; usable while the base constructor runs.
     */
    public XYChart getXYChart() {
        // The cast holds because the only constructor takes an XYChart.
        return (XYChart) chart;
    }

    protected abstract void styleSeriesNode(SeriesData series, XYChart.Data data);

    protected abstract Axis getYAxis();

    @Override
    @SuppressWarnings("unchecked")
    protected void renderSeries(List data) {
        // Old series are dropped, so each call shows exactly the given data.
        getXYChart().getData().clear();
        for (Object item : data) {
            final SeriesData seriesData = (SeriesData) item;
            final XYChart.Series series = new XYChart.Series();
            series.setName(String.valueOf(seriesData.getKey()));
            for (Pair<Number, Number> point : seriesData.getPoints()) {
                // Only x goes through the mapper; y is used as given.
                series.getData().add(new XYChart.Data(xValueMapper.apply(point.getKey()), point.getValue()));
            }
            // Styling waits until the series is on the chart, because the chart creates the
            // points' nodes when it is added.
            getXYChart().getData().add(series);
            for (Object point : series.getData()) {
                styleSeriesNode(seriesData, (XYChart.Data) point);
            }
        }
        // This runs once per call, after every series is in place.
        refreshStyles();
    }
}
