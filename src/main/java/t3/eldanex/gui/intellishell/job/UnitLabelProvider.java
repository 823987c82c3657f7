package t3.eldanex.gui.intellishell.job;

import org.eclipse.jface.viewers.StyledString;

public interface UnitLabelProvider {

    public String getTitle();

    /**
     * @return The full formatted path to the target.
     */
    public String getTargetPath();

    public String getSubtitle();

    public StyledString getStyledLabel();
}
