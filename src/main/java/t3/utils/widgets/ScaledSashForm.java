/*
 * A sash form whose inherited SASH_WIDTH field is replaced by its FutureUtils.scale value at
 * construction.
 */
package t3.utils.widgets;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class ScaledSashForm extends SashForm {
	public ScaledSashForm(Composite parent, int style) {
		super(parent, style);

		SASH_WIDTH = FutureUtils.scale(SASH_WIDTH);
	}
}
