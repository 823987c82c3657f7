/*
 * Line chart panel with numeric x and y axes, where y is the primary axis that gets tick
 * formatting. Each data point node may get a hand cursor and a click handler, and it shows a
 * tooltip above itself when hovered. Series colours come from the palette by series index.
 */
package t3.utils.gui.chart;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseEvent;

import t3.utils.widgets.FutureUtils;

public final class LineChartPanel extends XYChartPanel {

  public LineChartPanel() {
    super(new LineChart(new NumberAxis(), new NumberAxis()));
  }

  @Override
  protected void styleSeriesNode(SeriesData series, XYChart.Data data) {
    Node node = data.getNode();
    // The handler is checked when the node is styled, so nodes styled before a handler was set do
    // not react to clicks.
    if (seriesClickHandler.isPresent()) {
      node.setCursor(Cursor.HAND);
      node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> seriesClickHandler.get().accept(series));
    }
    node.setOnMouseEntered((MouseEvent e) -> {
          Bounds bounds = node.getLayoutBounds();
          // The tooltip anchor is the node's horizontal centre, 20 scaled units above its top, in
          // screen coordinates.
          Point2D screenPoint = node
              .localToScreen(new Point2D(bounds.getMinX() + bounds.getWidth() / 2, bounds.getMinY() - FutureUtils.scale(20)));
          // The y text goes through tickConverter so it matches the axis labels, while x uses its
          // plain toString.
          TooltipManager.getInstance().show(node,
              tooltipFormatter.create(series, data.getXValue().toString(), tickConverter.toString((Number) data.getYValue())), screenPoint.getX(),
              screenPoint.getY());
        }
    );
  }

  @Override
  protected NumberAxis getYAxis() {
    return (NumberAxis) getXYChart().getYAxis();
  }

  @Override
  protected Axis getSecondaryAxis() {
    return getXYChart().getXAxis();
  }

  @Override
  protected void appendStyles(StringBuilder sb, List data) {
    super.appendStyles(sb, data);

    int colorIndex = 0;
    for (int i = 0; i < data.size(); i++) {
      // Colours cycle by series index; with a five-colour palette, series 6 uses colour 1.
      String color = (String) ChartPalette.colors.get(colorIndex++ % ChartPalette.colors.size());
      sb.append(".default-color" + i + ".chart-series-line { -fx-stroke: " + color + "99; }");

      sb.append(".default-color" + i + ".chart-line-symbol { -fx-background-color: " + color + "CC, white; }");
    }
  }

  @Override
  protected Axis getPrimaryAxis() {
    return getYAxis();
  }
}
