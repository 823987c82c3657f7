/*
 * Pairs a tree node with a display label; the tree content provider reports the wrapped node as
 * this object's parent.
 */
package t3.eldanex.gui.tree;

public class LabeledNode {
	private final Node node;
	private final String label;

	public LabeledNode(final Node node, final String label) {
		this.node = node;
		this.label = label;
	}

	public Node getNode() {
		return node;
	}

	public String getLabel() {
		return label;
	}
}
