/*
 * Names the actions that can be applied to nodes in the tree.
 */
package t3.eldanex.gui.tree;

public enum NodeAction {
	ADD, HIDE_UN_HIDE, HIDE, UNHIDE, DROP, DROP_AND_RECREATE, PASTE
}
