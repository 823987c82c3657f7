package app.utils.document;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A subdocument: named fields kept in insertion order in {@code value}.
 */
public class CommandSubdocument extends ContainerField {
    /**
     * A snapshot: it is null until sortChildren runs, and addField does not update it.
     */
    protected CommandField[] sortedChildren;
    /**
     * Orders by name. Arrays.sort is stable for objects, so children with the same name keep their
     * insertion order.
     */
    protected static final Comparator<CommandField> childComparator = Comparator.comparing(CommandField::getName);

    public CommandSubdocument(String name) {
        super(name, FieldType.OBJECT);
        // value holds the child list, and the unchecked casts below rely on that.
        value = new ArrayList<CommandField>();
    }

    /**
     * The field's parent becomes this subdocument and its root this subdocument's root.
     */
    public void addField(CommandField field) {
        // The root is copied at the moment of adding. Fields added before this subdocument got its
        // root keep the old root.
        field.parent = this;
        field.root = root;
        ((List<CommandField>) value).add(field);
    }

    @Override
    public void addChild(CommandField field) {
        addField(field);
    }

    @Override
    public CommandField getChild(String name) {
        // With duplicate names, the first one added is returned. Returns null when no field has
        // the name.
        for (CommandField field : (List<CommandField>) value) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public List<CommandField> getChildren() {
        return (List<CommandField>) value;
    }

    @Override
    public int getChildCount() {
        return ((List) value).size();
    }

    /**
     * Fills sortedChildren with the children in the order of childComparator.
     */
    protected void sortChildren() {
        sortedChildren = ((List<CommandField>) value).toArray(new CommandField[0]);
        Arrays.sort(sortedChildren, childComparator);
    }

    /**
     * The prefix of the dotted paths of this subdocument's fields, e.g. "a.b." for "a.b".
     */
    public String getDisplayPrefix() {
        return getPath() + ".";
    }

    @Override
    public CommandField copy() {
        // Children are copied through their own copy() and re-parented to the copy. sortedChildren
        // is not carried over.
        CommandSubdocument copy = new CommandSubdocument(name);
        // Keeps the current type in case it was changed from OBJECT.
        copy.setType(getType());
        for (CommandField child : (List<CommandField>) value) {
            copy.addField(child.copy());
        }
        return copy;
    }

    @Override
    public String toString() {
        return "{ " + getChildCount() + " fields }";
    }
}
