package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * A part that holds a masking session.
 */
public interface MaskingTabHost {
    /**
     * The live session whose item list the actions reorder.
     */
    MaskingSession getSession();
}
