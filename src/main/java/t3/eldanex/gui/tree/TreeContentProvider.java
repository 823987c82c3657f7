/*
 * Supplies tree content to a JFace viewer. A Node array input becomes the roots, each Node's
 * children come from its child list, and any other input or element has no children.
 */
package t3.eldanex.gui.tree;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class TreeContentProvider implements ITreeContentProvider {


	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Node[]) {
			return (Node[]) inputElement;
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object element) {
		if (!(element instanceof Node))
			return new Object[0];
		return ((Node) element).getChildren().toArray();
	}

	@Override
	public Object getParent(Object element) {
		// Only a LabeledNode has a known parent, its wrapped node; for plain Node elements null is
		// returned, so the viewer treats them as roots.
		if (element instanceof LabeledNode) {
			return ((LabeledNode) element).getNode();
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof Node) {
			return ((Node) element).getChildren().size() > 0;
		}
		return false;
	}
	
}
