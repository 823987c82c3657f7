package t3.schema.model.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored form of a field with its type instances, keyed by type name.
 */
public class FieldModel extends NodeModel {
    public String name;
    /**
     * Linked map, so types keep the order they were put in.
     */
    public Map<String, InstanceModel> instances = new LinkedHashMap<>();
    public double parentShare;
    public double ancestorShare;
    public String kind;
}
