/*
 * Composite that grabs spare space in both directions of a grid layout, with a size hint of 500 by
 * 220.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Composite;

import t3.utils.widgets.GridDataBuilder;

/**
 * Composite to display details.
 */
public class DetailsComposite extends Composite {

    public DetailsComposite(Composite parent, int st) {
        super(parent, st);
        this.setLayoutData(GridDataBuilder.create().grab(true, true).hint(500, 220).build());
    }
}
