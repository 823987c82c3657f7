/*
 * Builds a table indexed by SortDirection ordinal that gives Ascending 1, Natural 2 and Descending
 * 3, while any other constant keeps 0.
 */
package t3.utils.export.fieldtree;

class SortOrderSwitchMapAlt {
	static final int[] $SwitchMap$t3$utils$docsview$tableview$SortDirection = new int[t3.utils.docsview.tableview.SortDirection.values().length];

	static {
		// A NoSuchFieldError for a missing constant is swallowed, leaving that slot 0 and still
		// filling the others.
		try {
			$SwitchMap$t3$utils$docsview$tableview$SortDirection[t3.utils.docsview.tableview.SortDirection.Ascending.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$t3$utils$docsview$tableview$SortDirection[t3.utils.docsview.tableview.SortDirection.Natural.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$t3$utils$docsview$tableview$SortDirection[t3.utils.docsview.tableview.SortDirection.Descending.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
