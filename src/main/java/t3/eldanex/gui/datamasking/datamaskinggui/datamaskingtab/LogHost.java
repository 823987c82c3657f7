package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * A part whose view holds the masking logs.
 */
public interface LogHost {
    /**
     * The view whose log context receives the masking messages.
     */
    MaskingTabView getTabView();
}
