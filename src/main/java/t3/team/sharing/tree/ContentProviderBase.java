package t3.team.sharing.tree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * A tree content provider over a list of items that the subclass fills.
 */
public abstract class ContentProviderBase implements ITreeContentProvider {
    /**
     * The list is raw and mutable. Subclasses add to it and decide its element type.
     */
    protected final List items = new ArrayList();

    @Override
    public abstract Object[] getChildren(Object parentElement);

    @Override
    public abstract boolean hasChildren(Object element);
}
