package t3.utils.widgets;

/**
 * Supplies the shown text and the tooltip of a localized tab.
 */
interface TabTextProvider {
    /**
     * Both methods receive the tab item, so each tab may get its own text.
     */
    String formatText(LocalizedTabItem item, String text, boolean translate);

    String toolTipFor(LocalizedTabItem item);
}
