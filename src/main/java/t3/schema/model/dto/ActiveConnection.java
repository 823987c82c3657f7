package t3.schema.model.dto;

/**
 * The stored form of a numeric instance: the whole and its int, long, decimal and double parts.
 */
public class ActiveConnection extends InstanceModel {
    /**
     * Each part is null until assigned.
     */
    public InstanceModel longModel;
    public InstanceModel decimalModel;
    public InstanceModel intModel;
    public InstanceModel doubleModel;
}
