package t3.eldanex.gui.welcome;

/**
 * A panel that hosts an embedded browser.
 */
public interface PanelHost {
}
