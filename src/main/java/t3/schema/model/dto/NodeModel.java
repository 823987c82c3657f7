package t3.schema.model.dto;

/**
 * The stored form of an analysed node.
 */
public class NodeModel {
    /**
     * The fields are public and mutable, so any code holding the model can change them.
     */
    public long count;
    public double globalShare;
    public String description;
}
