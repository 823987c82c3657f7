package t3.utils.widgets;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * The filter of the rows that a tree panel shows.
 */
public abstract class TreeFilter extends ViewerFilter {
}
