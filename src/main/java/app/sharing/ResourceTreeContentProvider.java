package app.sharing;

import java.util.List;

import org.apache.commons.math3.util.Pair;

import t3.team.sharing.tree.ContentProviderBase;
import t3.team.sharing.tree.ResourceNode;

class ResourceTreeContentProvider extends ContentProviderBase {

    /**
     * Each item must be a Pair whose first element is a ResourceNode; any other shape fails with a
     * ClassCastException. Nodes without a query node are skipped, so the item count can be lower
     * than the input size.
     */
    public ResourceTreeContentProvider(List items) {
        items.forEach(i -> {
            ResourceNode node = (ResourceNode) ((Pair) i).getFirst();
            QueryNode qnode = node.getQueryNode();
            if (qnode != null) {
                this.items.add(qnode.toQueryItem(null));
            }
        });
    }

    /**
     * Any input that is not a List yields no elements, so the viewer shows an empty, flat list.
     */
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof List) {
            List list = (List) inputElement;
            return list.toArray();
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
