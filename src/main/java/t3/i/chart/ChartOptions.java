package t3.i.chart;

import java.util.List;

/**
 * What a field chart draws: a title, the axis labels and the x and y values, pair by pair.
 */
public class ChartOptions {
    public String title;
    public String xLabel;
    public String yLabel;
    public List<Number> xValues;
    /**
     * Read pairwise by index, so yValues needs at least as many entries as xValues.
     */
    public List<Number> yValues;
}
