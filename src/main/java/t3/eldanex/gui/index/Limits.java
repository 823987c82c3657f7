package t3.eldanex.gui.index;

/**
 * Holds one shared numeric limit, 100, for code that implements or references this interface.
 */
public interface Limits {
	int LIMIT = 100;
}
