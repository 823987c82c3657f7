package t3.eldanex.gui.tree;

import java.util.ArrayList;
import java.util.List;

import app.utils.connman.ActiveConnection;

/**
 * A node of the connection tree: an open connection, or one of its databases. Children are
 * database nodes, and collections as labeled nodes.
 */
public class Node {
	private final String name;
	private final Node parent;
	private ActiveConnection connection;
	private final List<Object> children = new ArrayList<>();

	public Node(final String name, final Node parent, final ActiveConnection connection) {
		this.name = name;
		this.parent = parent;
		this.connection = connection;
	}

	public String getName() {
		return name;
	}

	/**
	 * The connection node this one is under, or null for a connection node.
	 */
	public Node getParent() {
		return parent;
	}

	public ActiveConnection getConnection() {
		// Database nodes hold no connection of their own and take it from their connection node.
		return parent == null ? connection : parent.getConnection();
	}

	/**
	 * This is package-private, so only the tree swaps a connection after a refresh.
	 */
	void setConnection(final ActiveConnection connection) {
		this.connection = connection;
	}

	public List<Object> getChildren() {
		return children;
	}

	/**
	 * A database node equals the node of the same name under the same connection node, so a
	 * refreshed tree keeps it expanded.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Connection nodes equal only themselves. Database nodes must also share the same parent
		// object.
		return parent != null && o instanceof Node && parent == ((Node) o).parent && name.equals(((Node) o).name);
	}

	@Override
	public int hashCode() {
		// This agrees with equals: identity for connection nodes, the name for database nodes.
		return parent == null ? System.identityHashCode(this) : name.hashCode();
	}

	@Override
	public String toString() {
		// A connection node shows its connection's description, and a database node its name.
		return parent == null ? connection.getDescription() : name;
	}
}
