/*
 * Keeps a line chart's title, axis labels and point coordinates, set once and read through
 * getters; the lists are stored as passed, so later changes to them show here.
 */
package t3.schema.model.stats;

import java.util.List;

/**
 * Pairs of numbers to draw as a line, with the chart's title and axis labels.
 */
public class FieldKind {
    private final String title;
    private final String xLabel;
    private final String yLabel;
    private final List<Number> xValues;
    private final List<Number> yValues;

    /**
     * Point i is the i-th x value with the i-th y value; the two lists' lengths are not checked.
     */
    public FieldKind(String title, String xLabel, String yLabel, List<Number> xValues, List<Number> yValues) {
        this.title = title;
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        this.xValues = xValues;
        this.yValues = yValues;
    }

    public String getTitle() {
        return title;
    }

    public String getXLabel() {
        return xLabel;
    }

    public String getYLabel() {
        return yLabel;
    }

    public List<Number> getXValues() {
        return xValues;
    }

    public List<Number> getYValues() {
        return yValues;
    }
}
