/*
 * Carries a node together with a name and a selected flag, all set by the constructor and read
 * through getters.
 */
package t3.eldanex.gui.tree;

public class NodeEntry {
	
	Node node;
	String name;
	boolean selected;
	
	public NodeEntry(Node node, String name, boolean selected) {
		this.node = node;
		this.name = name;
		this.selected = selected;
	}

	public Node getNode() {
		return node;
	}

	public String getName() {
		return name;
	}
	
	public boolean isSelected() {
		return selected;
	}

}
