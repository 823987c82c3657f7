/*
 * Callback that builds a label from a series and preformatted values.
 */
package t3.utils.gui.chart;

@FunctionalInterface
public interface SeriesLabelFormatter {
  String create(SeriesData s, String xValue, String yValue);
}
