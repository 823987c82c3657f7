/*
 * Builds a one-column welcome tab holding a centred text label between two empty spacer labels.
 * getInstance first asks ComponentRegistry to restore a tab from the state stored under the tab
 * id, and builds and initializes a new one only when that yields null. The constructor taking a
 * TabModel and arguments reads the parent composite from the "parent" key, the same key
 * getInstance puts into the arguments.
 */
package t3.eldanex.gui.welcome;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.registry.AppContext;
import t3.utils.registry.ComponentRegistry;
import t3.utils.registry.NamedArguments;
import t3.utils.registry.StateMap;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

public final class WelcomeTab extends BaseTabPanel {
	
	private static final String TAB_NAME = "WelcomeTabBasic";

	/**
	 * Restores the tab from its saved state, or creates and initializes a new one.
	 */
	public static WelcomeTab getInstance(Composite parent) {
		StateMap stateMap  = AppContext.getInstance().getState( TAB_NAME );
		NamedArguments args = new NamedArguments("parent", parent);
		WelcomeTab instance = (WelcomeTab) ComponentRegistry.restore(WelcomeTab.class, stateMap, args);
		// Only a tab built here has initialize() called on it in this method.
		if(instance == null ) {
			instance = new WelcomeTab(parent);
			instance.initialize();
		}
		return instance;
	}

	private WelcomeTab(Composite parent) {
		super(parent, SWT.NONE);

		this.setLayout(
			LayoutBuilder.create()
				.numColumns(1)
				.equalWidth(false)
				.build()
			);
		
		// Top spacer; it and the bottom spacer both grab extra vertical space, which keeps the
		// text label centred vertically.
		new Label(this, SWT.NONE)
			.setLayoutData(
				GridDataBuilder.create()
					.align(GridData.FILL, GridData.FILL)
					.span(1, 1)
					.grab(true, true)
					.build()
				);
		
		
		Label welcome = new Label(this, SWT.CENTER);
		welcome.setLayoutData(
				GridDataBuilder.create()
					.align(GridData.FILL, GridData.CENTER)
					.span(1, 1)
					.grab(true, false)
					.build());
		// For example the second paragraph reads "To enable quickstart, go to Preferences > Online
		// > Enable Quickstart page".
		welcome.setText(
					"Click on the \"Connect\" icon to connect to a database server"
						+ "\n\n" 
						+ buildHint("quickstart", "Preferences > Online > Enable Quickstart page"));

		new Label(this, SWT.NONE)
			.setLayoutData(
				GridDataBuilder.create()
					.align(GridData.FILL, GridData.FILL)
					.span(1, 1)
					.grab(true, true)
					.build()
				);

	}
	
	private String buildHint(String feature, String location) {
		return "To enable "+feature+", go to "+ location;
	}

	public final TabModel newTabModel() {
		return new TabModel();
	}
	
	
	WelcomeTab(TabModel tabModel, NamedArguments args) {
		this((Composite) args.getValue("parent"));
	}
	
	@Override
	public String getTabId() {
    	return TAB_NAME;
	}

	
	@Override
	public StateMap getTabKey() {
	    // A new model is built on every call.
	    return this.newTabModel();
	}
}
