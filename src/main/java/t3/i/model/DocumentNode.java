package t3.i.model;

import app.utils.document.FieldType;
import t3.schema.model.dto.FieldModel;
import t3.schema.model.dto.InstanceModel;
import t3.schema.model.dto.NodeModel;

/**
 * A node of the analysed document tree: a field or one type instance of a field, with the number
 * of times it was seen and its share of all sampled documents.
 */
public abstract class DocumentNode {
    /**
     * count is how many times the node was seen. globalShare is its share of all sampled
     * documents, set by computeGlobalShare.
     */
    DocumentNode parent;
    long count;
    double globalShare;
    private String description = "";

    public DocumentNode(DocumentNode parent) {
        this.parent = parent;
    }

    public long getCount() {
        return count;
    }

    public double getGlobalShare() {
        return globalShare;
    }

    /**
     * The user's comment on this node; empty when there is none.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // Null is stored as empty, so getDescription never returns null.
        this.description = description == null ? "" : description;
    }

    public abstract void computeGlobalShare();

    /**
     * Must run before computeGlobalShare, which reads the shares set here. A parent's globalShare
     * must also be computed before its children's.
     */
    abstract void computeShares();

    public boolean hasData() {
        return count > 0;
    }

    protected void fillModel(NodeModel model) {
        model.count = count;
        model.globalShare = globalShare;
        model.description = description;
    }

    public void readModel(NodeModel model) {
        count = model.count;
        globalShare = model.globalShare;
        setDescription(model.description);
    }

    public abstract NodeModel toModel();

    /**
     * A field from a FieldModel, else the instance of the model's type under the field parent.
     */
    public static DocumentNode createFromModel(DocumentNode parent, NodeModel model) {
        if (model instanceof FieldModel) {
            // restoreFrom fills the new field from the model.
            return new FieldNode(parent, null).restoreFrom((FieldModel) model);
        }
        // Any other model must be an InstanceModel under a FieldNode parent, or the casts fail.
        final InstanceNode instance = InstanceFactory.create((FieldNode) parent, FieldType.fromString(((InstanceModel) model).type));
        instance.readModel(model);
        return instance;
    }
}
