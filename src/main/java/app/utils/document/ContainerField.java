package app.utils.document;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A node that holds other nodes: subdocuments and arrays.
 */
public abstract class ContainerField extends CommandField {

    protected ContainerField(String name, FieldType type) {
        super(name, type);
    }

    /**
     * All nodes of the given type below this one, at any depth, in document order.
     */
    public Collection<CommandField> collectByType(FieldType type) {
        // The first entry, this node itself, is skipped, so only nodes below it are returned even
        // when it has the type.
        List<CommandField> descendants = getDescendants();
        return descendants.stream()
                .skip(1)
                .filter(field -> field.getType() == type)
                .collect(Collectors.toList());
    }

    public boolean hasChildren() {
        // True when there is at least one child.
        return !getChildren().isEmpty();
    }

    public abstract void addChild(CommandField field);
}
