/*
 * A tab item whose text and tooltip come from a TabTextProvider: any text set passes through
 * formatText before it is stored, and the tooltip is asked of the provider on every call rather
 * than stored.
 */
package t3.utils.widgets;

import org.eclipse.swt.custom.CTabFolder;

import t3.utils.widgets.tabs.CustomTabItem;

class LocalizedTabItem extends CustomTabItem {
	final TabTextProvider localizer;

	LocalizedTabItem(TabTextProvider localizer, CTabFolder parent, int style, int index) {
		super(parent, style, index);
		this.localizer = localizer;
	}

	@Override()
	public void setText(String text) {
		super.setText(localizer.formatText(this, text, true));
	}

	@Override()
	public String getToolTipText() {
		return localizer.toolTipFor(this);
	}
}
