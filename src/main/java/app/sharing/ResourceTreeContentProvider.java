package app.sharing;

import java.util.List;

import org.apache.commons.math3.util.Pair;

import t3.team.sharing.tree.ContentProviderBase;
import t3.sharing.ui.tree.SharedEntry;

class ResourceTreeContentProvider extends ContentProviderBase {

    /**
     * Each item must be a Pair whose first element is a SharedEntry; any other shape fails with a
     * ClassCastException. Entries without a shared item are skipped, so the item count can be lower
     * than the input size.
     */
    public ResourceTreeContentProvider(List items) {
        items.forEach(i -> {
            SharedEntry node = (SharedEntry) ((Pair) i).getFirst();
            SharedResourceItem qnode = node.getSharedItem();
            if (qnode != null) {
                this.items.add(qnode.createEntry(null));
            }
        });
    }

    /**
     * The rows are the entries made from the conflicts of a List input; any other input yields no
     * elements, so the viewer shows an empty, flat list.
     */
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof List) {
            return items.toArray();
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        return new Object[0];
    }

    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return false;
    }

}
