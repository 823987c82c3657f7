package t3.i.model;

import app.utils.document.FieldType;

/**
 * Makes the instance node that holds the values of one type of a field.
 */
public final class InstanceFactory {
    private InstanceFactory() {
    }

    /**
     * NUMBER gives the numeric node that groups all number types, OBJECT and ARRAY give nodes
     * with nested fields, every other type a plain instance.
     */
    public static InstanceNode create(FieldNode field, FieldType type) {
        switch (type) {
            case NUMBER:
                return new NumericField(field);
            case OBJECT:
                return new ObjectField(field);
            case ARRAY:
                return new ArrayField(field);
            // Types without a case here, STRING and BOOLEAN among them, get a plain node.
            default:
                return new InstanceNode(field, type);
        }
    }

    /**
     * One number type inside a numeric node.
     */
    public static InstanceNode createPart(FieldNode field, FieldType type) {
        // Always a plain node, even for a type that create would map to a subclass.
        return new InstanceNode(field, type);
    }
}
