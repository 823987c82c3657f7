/*
 * A panel composite whose trim grows by 40 scaled pixels in width when computeTrim is called with
 * x equal to -3; every other call keeps the inherited trim.
 */
package t3.utils.widgets;

import org.eclipse.swt.graphics.Rectangle;

class WidenedTrimComposite extends PanelComposite {
	final Panel owner;

	public WidenedTrimComposite(Panel owner, Panel parent, boolean enableButtons) {
		super(parent, enableButtons);
		this.owner = owner;
	}

	@Override
	protected Rectangle computeTrim(int x,
			int y,
			int width,
			int height,
			int style,
			int mask) {
		Rectangle ret = super.computeTrim(x, y, width, height, style, mask);

		if (x == -3) {
			ret.width += FutureUtils.scale(40);
		}

		return ret;
	}

}
