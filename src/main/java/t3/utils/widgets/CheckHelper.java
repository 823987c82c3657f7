/*
 * Listens to a checkbox tree and passes each check down to every row below it. It then recomputes
 * the checked and greyed state of each ancestor from the subclass's parent, child and checked
 * answers.
 */
package t3.utils.widgets;

import java.util.Arrays;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Keeps the check marks of a checkbox tree consistent: checking a row checks all rows under it,
 * and a row whose shown children are checked in part is shown greyed.
 */
public abstract class CheckHelper implements ICheckStateListener {
    protected final CheckboxTreeViewer viewer;

    /**
     * The viewer must be a CheckboxTreeViewer, since the cast fails otherwise. The helper
     * registers itself, so it reacts from construction on.
     */
    protected CheckHelper(TreeViewer viewer) {
        this.viewer = (CheckboxTreeViewer) viewer;
        this.viewer.addCheckStateListener(this);
    }

    protected abstract Object getParent(Object element);

    protected abstract Object[] getChildren(Object element);

    protected abstract boolean isChecked(Object element);

    @Override
    public void checkStateChanged(CheckStateChangedEvent event) {
        viewer.setSubtreeChecked(event.getElement(), event.getChecked());
        viewer.setGrayed(event.getElement(), false);
        // Walks up until getParent returns null. Each ancestor is computed from children already
        // updated below it.
        for (Object parent = getParent(event.getElement()); parent != null; parent = getParent(parent)) {
            Object[] children = getChildren(parent);
            // Children hidden by the viewer's filters don't count toward the parent's state.
            for (ViewerFilter filter : viewer.getFilters()) {
                children = filter.filter(viewer, parent, children);
            }
            long checked = Arrays.stream(children).filter(this::isChecked).count();
            viewer.setChecked(parent, checked > 0);
            // With three shown children and one checked, the parent is checked and grey. With all
            // three checked it is checked, and with none or with no children it is unchecked.
            viewer.setGrayed(parent, checked > 0 && checked < children.length);
        }
    }
}
