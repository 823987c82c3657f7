package t3.eldanex.gui.intellishell.job;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

/**
 * Represents a unit tab entry. Used by the GUI.
 */
public class UnitTabEntry implements UnitLabelProvider {

    /**
     * Position of this entry among the tabs; kept in sync by callers through setIndex.
     */
    private int Zr;
    private ScriptJobUnit VW;
    /**
     * Null until setTabItem is called, so getTabItem may return null.
     */
    private CTabItem Zs;

    public UnitTabEntry( int index, ScriptJobUnit unit ) {
        this.Zr = index;
        this.VW = unit;
    }

    @Override
    public String getTitle() {
        return this.VW.getLabel()
                      .getText();
    }

    @Override
    public StyledString getStyledLabel() {
        return this.VW.getLabel()
                      .getStyledText();
    }

    /**
     * Empty when the unit has no target, the stored invalid path when the target is invalid,
     * otherwise the target's description.
     */
    @Override
    public String getTargetPath() {
        if ( null == this.VW.getTarget() ) {
            return "";
        }
        if ( ! this.VW.getTarget()
                      .isValid() ) {
            return this.VW.getTarget()
                          .getInvalidPath();
        }
        return this.VW.getTarget()
                      .describe();
    }

    /**
     * Same text as getTitle, the unit's connection label.
     */
    @Override
    public String getSubtitle() {
        return this.VW.getLabel()
                      .getText();
    }

    public int getIndex() {
        return Zr;
    }

    public CTabItem getTabItem() {
        return this.Zs;
    }

    public void setIndex( int index ) {
        this.Zr = index;
    }

    public void setTabItem( CTabItem tabItem ) {
        this.Zs = tabItem;
    }

    public ScriptJobUnit getUnit() {
        return this.VW;
    }
}
