/*
 * Embedded composite that reports a size of zero in both directions, whatever hints it gets, and
 * keeps a reference to the chart host that created it.
 */
package t3.utils.gui.chart;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.charts.fx.swt.embed.EmbeddedComposite;

class ZeroSizeComposite extends EmbeddedComposite {
  final ChartHost owner;

  ZeroSizeComposite(ChartHost owner, Composite parent, int style) {
    super(parent, style);
    this.owner = owner;
  }

  // never asks the layout for any space
  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    return new Point(0, 0);
  }
}
