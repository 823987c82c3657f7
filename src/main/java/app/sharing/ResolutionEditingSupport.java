/*
 * Lets the user pick a ConflictAction for a row of the per-item conflict table and stores it in
 * the owning ConflictResolutionPanel's resolutions map. getCurrentValue reads the row's action
 * from the panel and remembers that row, so the option labels built afterwards use folder wording
 * when that row is a folder.
 */
package app.sharing;

import java.util.Objects;

import org.eclipse.jface.viewers.ColumnViewer;

import t3.library.tree.nodes.QueryTreeItem;
import t3.sharing.ui.tree.SharedEntry;
import t3.utils.widgets.BaseCompositeEditor;

public class ResolutionEditingSupport extends BaseCompositeEditor {
    /**
     * Row last passed to getFolderFor; getDisplayText depends on it, so a row's current value has
     * to be read before its option labels are built.
     */
    private QueryTreeItem lastObject;

    final ConflictResolutionPanel owner;

    public ResolutionEditingSupport(ConflictResolutionPanel sp,ColumnViewer treeViewer) {
        super(treeViewer);
        this.owner = sp;
    }

    protected String getDisplayText(ConflictAction cca) {
        // No action yet is shown as KEEP_EXISTING.
        cca = Objects.requireNonNullElse(cca,ConflictAction.KEEP_EXISTING);
        return lastObject != null && lastObject.isFolder() ?
                cca.getTextToDisplayFolder() :
                cca.getTextToDisplay();
    }

    protected ConflictAction getFolderFor(Object element) {
        if (element instanceof QueryTreeItem qti) {
            lastObject = qti;
        }
        return owner.getResolution(element);
    }

    protected void putResolution(Object element, ConflictAction value) {
        if (element instanceof SharedEntry se) {
            // Stored under the entry's UUID string; rows that are not SharedEntry are ignored.
            owner.resolutions.put(se.getUuid(), value);
        }
    }

    protected ConflictAction[] getChoices(Object element) {
        // Every row is offered the same full set of actions.
        return ConflictAction.getValues();
    }

    @Override
    protected Object[] getOptionsFor(Object element) { return getChoices(element); }

    @Override
    protected void applyValue(Object element, Object value) {
        putResolution(element,(ConflictAction) value);
    }

    @Override
    protected Object getCurrentValue(Object element) {
        return getFolderFor(element);
    }

    @Override
    protected String getOptionText(Object o) { return getDisplayText((ConflictAction) o); }
}
