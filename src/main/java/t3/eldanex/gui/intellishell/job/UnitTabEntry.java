/*
 * Adapts a ScriptJobUnit to UnitLabelProvider for one GUI tab, pairing it with a mutable index and
 * a CTabItem that stays null until setTabItem is called. Every label is read from the unit on each
 * call.
 */
package t3.eldanex.gui.intellishell.job;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

/**
 * Represents a unit tab entry. Used by the GUI.
 */
public class UnitTabEntry implements UnitLabelProvider {

    private int index;
    private ScriptJobUnit unit;
    private CTabItem tabItem;

    public UnitTabEntry( int index, ScriptJobUnit unit ) {
        this.index = index;
        this.unit = unit;
    }

    @Override
    public String getTitle() {
        return this.unit.getLabel()
                      .getText();
    }

    @Override
    public StyledString getStyledLabel() {
        return this.unit.getLabel()
                      .getStyledText();
    }

    @Override
    public String getTargetPath() {
        // Order matters: no target gives "", an invalid target shows its recorded invalid path
        // instead of the container, and only a valid target is described.
        if ( null == this.unit.getTarget() ) {
            return "";
        }
        if ( ! this.unit.getTarget()
                      .isValid() ) {
            return this.unit.getTarget()
                          .getInvalidPath();
        }
        return this.unit.getTarget()
                      .describe();
    }

    @Override
    public String getSubtitle() {
        // This returns the same text as getTitle.
        return this.unit.getLabel()
                      .getText();
    }

    public int getIndex() {
        return index;
    }

    public CTabItem getTabItem() {
        return this.tabItem;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public void setTabItem( CTabItem tabItem ) {
        this.tabItem = tabItem;
    }

    public ScriptJobUnit getUnit() {
        return this.unit;
    }
}
