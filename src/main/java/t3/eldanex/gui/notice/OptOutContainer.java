/*
 * A container with no style bits and zero layout margins that keeps a reference to its owning
 * NotificationBanner. It sits at the start of its cell in the parent's grid and is centred
 * vertically.
 */
package t3.eldanex.gui.notice;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The banner's cell that holds the opt-out text, beside the message.
 */
class OptOutContainer extends Composite {
    final NotificationBanner owner;

    OptOutContainer(NotificationBanner owner, Composite parent) {
        super(parent, SWT.NONE);
        this.owner = owner;
        setLayout(LayoutBuilder.create()
                .margins(0, 0, 0, 0)
                .build());
        setLayoutData(GridDataBuilder.create()
                .align(SWT.BEGINNING, SWT.CENTER)
                .build());
    }
}
