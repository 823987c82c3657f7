/*
 * Holds the object values of a field, with one FieldNode for each nested field name. A
 * LinkedHashMap keeps the names in the order first met. getOrCreateField returns the existing node
 * for a name or adds a new one, so each name maps to exactly one node. fillModel adds the nested
 * fields to the instance model after the base fields, and readModel clears the present fields
 * before rebuilding them from the model.
 */
package t3.i.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.utils.document.FieldType;
import t3.schema.model.dto.FieldModel;
import t3.schema.model.dto.InstanceModel;
import t3.schema.model.dto.NodeModel;

/**
 * The object values of a field, with the fields seen inside them in the order first met.
 */
public class ObjectField extends InstanceNode {
    private final Map<String, FieldNode> fields = new LinkedHashMap<>();

    public ObjectField(FieldNode ref) {
        super(ref, FieldType.OBJECT);
    }

    public Collection<FieldNode> getFields() {
        return fields.values();
    }

    public FieldNode getOrCreateField(String name) {
        // New nodes take this instance as their parent, which is how nested fields point back to
        // the object that holds them.
        return fields.computeIfAbsent(name, n -> new FieldNode(this, n));
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    @Override
    public Collection<FieldNode> getNestedFields() {
        return getFields();
    }

    @Override
    protected void fillModel(NodeModel model) {
        super.fillModel(model);
        fields.values().forEach(field -> ((InstanceModel) model).fields.add(field.toFieldModel()));
    }

    @Override
    public void readModel(NodeModel model) {
        super.readModel(model);
        fields.clear();
        for (FieldModel field : ((InstanceModel) model).fields) {
            fields.put(field.name, (FieldNode) createFromModel(this, field));
        }
    }
}
