/*
 * Shows each open connection as a root node holding its databases, each with its collections
 * sorted by name, and routes double-clicks and a context menu to the panels and dialogs for the
 * chosen item. The list of root nodes is the model, and every change to it ends in
 * showConnections, which rebuilds the viewer input while keeping expanded nodes open. Connections
 * arrive through addConnection or through connectionRefreshed, the listener call for refreshes,
 * which can also swap in a remade connection or drop a lost one. Disposing the tree closes every
 * connection still listed.
 */
package t3.eldanex.gui.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.cyretor.DumpRestoreDialog;
import app.history.HistoryPanel;
import app.utils.connman.ActiveConnection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionItem;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.GuiController;
import t3.eldanex.gui.ai.AiChatPanel;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.index.AddIndexDialog;
import t3.eldanex.gui.profiler.ProfilerDialog;
import t3.utils.export.fieldtree.ExportPanel;
import t3.utils.transfer.CopyCollectionDialog;
import t3.i.SchemaAnalysisPanel;
import t3.eldanex.gui.roles.UsersTab;
import t3.eldanex.gui.intellishell.IntelliShellPanel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The open connections of the main window with their databases and collections. Its context menu
 * opens a collection, refreshes a connection and disconnects it.
 */
public class ConnectionTree extends Composite implements ConnectionListener {
	private final TreeViewer viewer;
	/**
	 * Root nodes only, one per open connection, in the order they were added; database and
	 * collection nodes hang below them.
	 */
	private final List<Node> connections = new ArrayList<>();

	public ConnectionTree(final Composite parent) {
		super(parent, SWT.NONE);
		setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());
		viewer = new TreeViewer(this, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTree().setLayoutData(GridDataBuilder.create().grab(true, true).build());
		viewer.setContentProvider(new TreeContentProvider());
		viewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				// Collections show their label, and nodes show toString, which is the connection's
				// description for a root and the name for a database.
				return element instanceof LabeledNode ? ((LabeledNode) element).getLabel() : element.toString();
			}

			@Override
			public Color getForeground(final Object element) {
				// Only root nodes get a colour; every other element keeps the default.
				if (element instanceof Node && ((Node) element).getParent() == null) {
					final String color = ((Node) element).getConnection().getConfig().getAppearance().getColor();
					if (color != null) {
						// The colour is stored as "r,g,b", so "200,40,40" gives red 200, green 40,
						// blue 40; a null setting falls through to the default foreground.
						final String[] rgb = color.split(",");
						return new Color(new RGB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
					}
				}
				return null;
			}
		});
		// Starts empty so the viewer has an input before the first connection arrives.
		viewer.setInput(new Node[0]);
		viewer.addDoubleClickListener(event -> {
			final Object selected = getSelected();
			// Double-clicking a collection opens it, and any other node just toggles between
			// expanded and collapsed.
			if (selected instanceof LabeledNode) {
				open((LabeledNode) selected);
			} else if (selected != null) {
				viewer.setExpandedState(selected, !viewer.getExpandedState(selected));
			}
		});
		createMenu();
		// Closes the connections still listed when the tree is disposed, so none stays open after
		// it.
		addDisposeListener(event -> connections.forEach(node -> ConnectionManager.getInstance().closeConnection(node.getConnection())));
	}

	private void createMenu() {
		final Menu menu = new Menu(viewer.getTree());
		viewer.getTree().setMenu(menu);
		// Items are rebuilt each time the menu shows, so they fit the current selection; with
		// nothing selected the menu stays empty.
		menu.addListener(SWT.Show, event -> {
			for (final MenuItem item : menu.getItems()) {
				item.dispose();
			}
			final Object selected = getSelected();
			if (selected == null) {
				return;
			}
			if (selected instanceof LabeledNode) {
				final LabeledNode collection = (LabeledNode) selected;
				addItem(menu, "Open", () -> open(collection));
				addItem(menu, "Analyze Schema...", () -> SchemaAnalysisPanel.open(collection.getNode().getConnection(), collection.getNode().getName(), collection.getLabel()));
				addItem(menu, "Copy to...", () -> CopyCollectionDialog.open(getShell(), collection.getNode().getConnection(),
						collection.getNode().getName(), collection.getLabel(), connections.stream().map(Node::getConnection).toList()));
				addItem(menu, "Migrate to SQL...", () -> ExportPanel.open(collection.getNode().getConnection(),
						collection.getNode().getName(), collection.getLabel()));
				addItem(menu, "History...", () -> HistoryPanel.open(collection.getNode().getConnection(), collection.getNode().getName(), collection.getLabel()));
				addItem(menu, "Add Index...", () -> new AddIndexDialog(getShell(), collection.getNode().getConnection(), collection.getNode().getName(), collection.getLabel()).open());
				addItem(menu, "Data Masking", () -> DataMaskingTab.open(collection.getNode().getConnection(), collection.getNode().getName(), collection.getLabel()));
			} else if (((Node) selected).getParent() != null) {
				final Node database = (Node) selected;
				addItem(menu, "AI Chat...", () -> AiChatPanel.open(database.getConnection(), database.getName()));
				addItem(menu, "Manage Roles...", () -> GuiController.getInstance().openRoles(database.getConnection(), database.getName()));
				addItem(menu, "Manage Users...", () -> UsersTab.open(GuiController.getInstance(), database.getConnection(), database.getName()));
				addItem(menu, "Query Profiler", () -> new ProfilerDialog(getShell(), database.getConnection(), database.getName()).open());
				addItem(menu, "Dump...", () -> new DumpRestoreDialog(getShell(), database.getConnection(), database.getName(), false).open());
				addItem(menu, "Restore...", () -> new DumpRestoreDialog(getShell(), database.getConnection(), database.getName(), true).open());
				addItem(menu, "IntelliShell", () -> IntelliShellPanel.open(database.getConnection(), database.getName()));
			}
			// Refresh and Disconnect below act on the root connection, whatever level was
			// selected.
			final Node connection = connectionNodeOf(selected);
			// Only a root node offers connection-wide AI chat, with an empty database name, and
			// IntelliShell, with a null one.
			if (selected == connection) {
				addItem(menu, "AI Chat...", () -> AiChatPanel.open(connection.getConnection(), ""));
				addItem(menu, "IntelliShell", () -> IntelliShellPanel.open(connection.getConnection(), null));
			}
			addItem(menu, "Refresh", () -> refresh(connection));
			addItem(menu, "Disconnect", () -> disconnect(connection));
		});
	}

	private static void addItem(final Menu menu, final String text, final Runnable action) {
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, event -> action.run());
	}

	private Object getSelected() {
		// The tree allows single selection only, so this is the one selected element, or null when
		// nothing is selected.
		return ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	/**
	 * A collection starts the climb at its database node. Example: collection orders under
	 * database shop under connection local gives shop, then local, which has no parent and is
	 * returned.
	 */
	private static Node connectionNodeOf(final Object element) {
		Node node = element instanceof LabeledNode ? ((LabeledNode) element).getNode() : (Node) element;
		while (node.getParent() != null) {
			node = node.getParent();
		}
		return node;
	}

	private void open(final LabeledNode collection) {
		final Node database = collection.getNode();
		GuiController.getInstance().openCollection(database.getConnection(), database.getName(), collection.getLabel());
	}

	/**
	 * Reads the connection's databases and collections again; a connection that fails is made anew
	 * once.
	 */
	public void refresh(final Node connection) {
		// Passes the tree itself as the listener, so the outcome comes back through
		// connectionRefreshed.
		ConnectionManager.getInstance().refresh(connection.getConnection(), null, this);
	}

	public void disconnect(final Node connection) {
		// Taken out of the list before it is closed, so the redraw no longer shows it.
		connections.remove(connection);
		ConnectionManager.getInstance().closeConnection(connection.getConnection());
		showConnections();
	}

	/**
	 * Shows an open connection with its databases and collections.
	 */
	public void addConnection(final ActiveConnection connection) {
		final Node node = new Node(connection.getName(), null, connection);
		// Filled before it joins the list, so the first redraw already shows its databases.
		fill(node);
		connections.add(node);
		showConnections();
		// Expanded only after setInput, because the viewer knows the node only once it is part of
		// the input.
		viewer.setExpandedState(node, true);
	}

	@Override
	public void connectionRefreshed(final ActiveConnection old, final ActiveConnection result) {
		// No old connection means a new one was made, and it is shown only if it came up active.
		if (old == null) {
			if (result != null && result.isActive()) {
				addConnection(result);
			}
			return;
		}
		// Found by the identity of the old connection; if its node was disconnected meanwhile,
		// nothing matches and the refresh is ignored.
		final Node node = connections.stream().filter(n -> n.getConnection() == old).findFirst().orElse(null);
		if (node == null) {
			return;
		}
		// A null result means the connection could not be made again, so its node is dropped and
		// the user is told.
		if (result == null) {
			connections.remove(node);
			showConnections();
			MessageDialogs.showError(getShell(), "Refresh", "The connection to " + old.getName() + " was lost and could not be made again.");
			return;
		}
		// The same root node is kept with the new connection, so its expanded state survives the
		// redraw.
		node.setConnection(result);
		fill(node);
		showConnections();
	}

	private static void fill(final Node node) {
		// Clears first, so a refill replaces the old databases instead of adding to them.
		node.getChildren().clear();
		for (final Map.Entry<String, List<String>> database : node.getConnection().getDatabases().entrySet()) {
			// Database nodes hold no connection of their own and get it from their root.
			final Node databaseNode = new Node(database.getKey(), node, null);
			// Collections are sorted by name, while databases keep the order of the map.
			database.getValue().stream().sorted().forEach(name -> databaseNode.getChildren().add(new LabeledNode(databaseNode, name)));
			node.getChildren().add(databaseNode);
		}
	}

	private void showConnections() {
		// Read before setInput, which resets expansion, and applied again after it; database nodes
		// match by parent and name, so the new ones stay open where the old ones were.
		final Object[] expanded = viewer.getExpandedElements();
		viewer.setInput(connections.toArray(new Node[0]));
		viewer.setExpandedElements(expanded);
	}

	public boolean isOpen(final UUID id) {
		// Compares the id of each listed connection with the id asked about.
		return connections.stream().anyMatch(node -> node.getConnection().getId().equals(id));
	}

	/**
	 * The configs of the open connections.
	 */
	public Collection<ConnectionConfig> getOpenConnections() {
		return connections.stream().map(node -> node.getConnection().getConfig()).toList();
	}

	/**
	 * Whether the listed connection is open here.
	 */
	public boolean isCurrent(final ConnectionItem item) {
		return isOpen(item.getConfig().getId());
	}

	public TreeViewer getViewer() {
		return viewer;
	}
}
