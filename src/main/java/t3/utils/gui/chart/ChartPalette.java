package t3.utils.gui.chart;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.eclipse.swt.graphics.RGB;

import t3.utils.NumberFormats;
import t3.utils.gui.chart.builder.ChartData;

/**
 * Builds pie and bar charts of values from 0 to 1. Items without a colour of their own take the
 * palette's colours in turn; when interactive, each slice or bar has a tooltip.
 */
public class ChartPalette {
    /**
     * Colours go round by index. The eleventh item (index 10) takes the first colour again.
     */
    public static final List<String> colors = List.of("#4E79A7", "#F28E2B", "#E15759", "#76B7B2", "#59A14F", "#EDC948",
            "#B07AA1", "#FF9DA7", "#9C755F", "#BAB0AC");

    private final boolean interactive;
    private ChartData data = ChartData.ofItems(List.of());
    /**
     * Joins the key and the formatted value with a colon.
     */
    private BiFunction<Object, Object, String> tooltip = (key, value) -> key + ": " + value;
    private SeriesLabelFormatter itemTooltip;
    private Function<Object, String> categoryLabel = String::valueOf;
    /**
     * Null until setValueRange. The value axis sets its own range until then.
     */
    private Double lowerValue;
    private Double upperValue;
    /**
     * -1 means unset; finish then leaves the chart's own size.
     */
    private double width = -1;
    private double height = -1;
    private double minHeight = -1;
    private boolean legend = true;
    private boolean labels = true;
    private boolean categoryAxis = true;
    private boolean valueAxis = true;
    private boolean compact;

    public ChartPalette(boolean interactive) {
        this.interactive = interactive;
    }

    public ChartPalette setPieData(ChartData data) {
        this.data = data;
        return this;
    }

    public ChartPalette setSeries(ChartData data) {
        this.data = data;
        return this;
    }

    /**
     * The tooltip text from an item's key and its value as a percentage.
     */
    public ChartPalette setTooltip(BiFunction<Object, Object, String> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /**
     * The tooltip text from the item, its category label and its value as a percentage; it takes
     * the place of setTooltip.
     */
    public ChartPalette setItemTooltip(SeriesLabelFormatter itemTooltip) {
        this.itemTooltip = itemTooltip;
        return this;
    }

    /**
     * The bar category of an item, from its key; items of one category are stacked in a bar chart.
     */
    @SuppressWarnings("unchecked")
    public <K> ChartPalette setCategoryLabel(Function<K, String> categoryLabel) {
        // The casts let a typed function be kept. An item key that is not a K fails with
        // ClassCastException when labelled.
        this.categoryLabel = key -> ((Function<Object, String>) (Function<?, String>) categoryLabel).apply(key);
        return this;
    }

    public ChartPalette setValueRange(double lower, double upper) {
        lowerValue = lower;
        upperValue = upper;
        return this;
    }

    public ChartPalette setSize(double width, double height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ChartPalette setMinHeight(double minHeight) {
        this.minHeight = minHeight;
        return this;
    }

    public ChartPalette hideLegend() {
        legend = false;
        return this;
    }

    /**
     * Leaves out the percentages in the labels beside the slices of a pie; the names stay.
     */
    public ChartPalette hideLabels() {
        labels = false;
        return this;
    }

    /**
     * Leaves out the line and tick marks of the category axis; its labels stay.
     */
    public ChartPalette hideCategoryAxis() {
        categoryAxis = false;
        return this;
    }

    /**
     * Leaves out the line and tick marks of the value axis; its labels stay.
     */
    public ChartPalette hideValueAxis() {
        valueAxis = false;
        return this;
    }

    /**
     * Bars close together.
     */
    public ChartPalette compact() {
        compact = true;
        return this;
    }

    public Region buildPieChart() {
        final PieChart chart = new PieChart();
        // Not animated, so the chart shows its final values as soon as the data is in.
        chart.setAnimated(false);
        final List<SeriesData> items = data.getItems();
        for (SeriesData item : items) {
            // With labels on, the name is followed by the value as a probability; with labels off,
            // only the name shows.
            final String name = String.valueOf(item.getKey());
            chart.getData().add(new PieChart.Data(labels ? name + " " + NumberFormats.formatProbability(item.getValue()) : name, item.getValue()));
        }
        // Index i of the items matches index i of the chart's data, since both were filled in the
        // same order.
        for (int i = 0; i < items.size(); i++) {
            decorate(chart.getData().get(i).getNode(), "-fx-pie-color", items.get(i), i, String.valueOf(items.get(i).getKey()));
        }
        return finish(chart);
    }

    /**
     * One horizontal bar for each category, its items stacked in it, e.g. the shares of all types
     * of a field in a single bar.
     */
    public Region buildBarChart() {
        // Numbers on the x axis and categories on y, which makes the bars horizontal.
        final StackedBarChart<Number, String> chart = new StackedBarChart<>(valueAxis(), categoryAxis());
        chart.setAnimated(false);
        final List<SeriesData> items = data.getItems();
        for (SeriesData item : items) {
            // One series per item, so each item has its own colour and legend entry. Items with
            // the same category then stack in one bar.
            final XYChart.Series<Number, String> series = new XYChart.Series<>();
            series.setName(String.valueOf(item.getKey()));
            series.getData().add(new XYChart.Data<>(item.getValue(), categoryLabel.apply(item.getKey())));
            chart.getData().add(series);
        }
        for (int i = 0; i < items.size(); i++) {
            // Each series holds a single data point.
            final XYChart.Data<Number, String> bar = chart.getData().get(i).getData().get(0);
            decorate(bar.getNode(), "-fx-bar-fill", items.get(i), i, bar.getYValue());
            // the items share one bar, so each part is named inside it
            final String name = String.valueOf(items.get(i).getKey());
            final Label label = new Label(labels ? name + " " + NumberFormats.formatProbability(items.get(i).getValue()) : name);
            // White text with a dark shadow, so it can be read on any bar colour.
            label.setStyle("-fx-text-fill: white; -fx-effect: dropshadow(gaussian, black, 2, 0.6, 0, 0);");
            ((StackPane) bar.getNode()).getChildren().add(label);
        }
        return finish(chart);
    }

    /**
     * One horizontal bar for each item, the first at the top.
     */
    public Region buildHorizontalBarChart() {
        final BarChart<Number, String> chart = new BarChart<>(valueAxis(), categoryAxis());
        chart.setAnimated(false);
        if (compact) {
            // Gaps in pixels, so the bars nearly touch.
            chart.setCategoryGap(2);
            chart.setBarGap(0);
        }
        final List<SeriesData> items = data.getItems();
        final XYChart.Series<Number, String> series = new XYChart.Series<>();
        // categories run bottom up, so the items are added last first
        for (int i = items.size() - 1; i >= 0; i--) {
            series.getData().add(new XYChart.Data<>(items.get(i).getValue(), categoryLabel.apply(items.get(i).getKey())));
        }
        chart.getData().add(series);
        for (int i = 0; i < items.size(); i++) {
            // Item i sits at the mirrored index, e.g. with 3 items, item 0 is series entry 2.
            final XYChart.Data<Number, String> bar = series.getData().get(items.size() - 1 - i);
            decorate(bar.getNode(), "-fx-bar-fill", items.get(i), i, bar.getYValue());
        }
        return finish(chart);
    }

    @SuppressWarnings("unchecked")
    private NumberAxis valueAxis() {
        final NumberAxis axis = new NumberAxis();
        if (lowerValue != null) {
            axis.setAutoRanging(false);
            axis.setLowerBound(lowerValue);
            axis.setUpperBound(upperValue);
            // Four tick intervals, e.g. 0 to 1 gives ticks every 0.25. upperValue is set together
            // with lowerValue, so it is not null here.
            axis.setTickUnit((upperValue - lowerValue) / 4);
        }
        // Ticks use an English percent format, so 0.25 reads as 25%.
        axis.setTickLabelFormatter(new NumberFormatConverter(NumberFormat.getPercentInstance(Locale.ENGLISH)));
        if (!valueAxis) {
            hideLine(axis);
            axis.setMinorTickVisible(false);
        }
        return axis;
    }

    private CategoryAxis categoryAxis() {
        final CategoryAxis axis = new CategoryAxis();
        if (!categoryAxis) {
            hideLine(axis);
        }
        return axis;
    }

    private static void hideLine(Axis<?> axis) {
        axis.setTickMarkVisible(false);
        // A transparent border hides the axis line while the tick labels stay.
        axis.setStyle("-fx-border-color: transparent;");
    }

    private void decorate(Node node, String colorProperty, SeriesData item, int index, String category) {
        final RGB rgb = item.getColor();
        // An item's own colour comes first, otherwise the palette colour by position. The RGB is
        // written as lowercase hex, e.g. (255, 0, 16) gives #ff0010.
        final String color = rgb == null ? colors.get(index % colors.size()) : String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
        node.setStyle(colorProperty + ": " + color + ";");
        if (interactive) {
            final String value = NumberFormats.formatProbability(item.getValue());
            // When itemTooltip is set, it takes the place of tooltip.
            Tooltip.install(node, new Tooltip(itemTooltip != null ? itemTooltip.create(item, category, value) : tooltip.apply(item.getKey(), value)));
        }
    }

    private Region finish(Chart chart) {
        chart.setLegendVisible(legend);
        // Only width is checked, because setSize always sets both.
        if (width >= 0) {
            chart.setPrefSize(width, height);
            // Capped at the preferred height, so the chart does not grow taller than asked.
            chart.setMaxHeight(Region.USE_PREF_SIZE);
        }
        // Applied on its own, whether or not a size was set.
        if (minHeight >= 0) {
            chart.setMinHeight(minHeight);
        }
        return chart;
    }
}
