package t3.schema.model.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored form of a type instance of a field, with the fields nested in objects and arrays.
 */
public class InstanceModel extends NodeModel {
    public String type;
    public double fraction;
    /**
     * Starts empty, not null, for types with no nested fields.
     */
    public List<FieldModel> fields = new ArrayList<>();
}
