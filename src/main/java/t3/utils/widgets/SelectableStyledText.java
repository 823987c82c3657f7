package t3.utils.widgets;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * A styled text whose ranges can be copied.
 */
class SelectableStyledText extends StyledText {
    /**
     * Adds nothing to StyledText; the style bits pass straight through.
     */
    SelectableStyledText(Composite parent, int style) {
        super(parent, style);
    }
}
