package t3.i.model;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import app.utils.document.FieldType;
import t3.schema.model.dto.InstanceModel;
import t3.schema.model.dto.NodeModel;
import t3.schema.model.stats.BooleanCounts;
import t3.schema.model.stats.StringCounts;
import t3.schema.model.stats.ValueStats;
import t3.utils.NumberTypes;

/**
 * The values of one type that a field takes: how often, its share of the field, and a sample of
 * the values.
 */
public class InstanceNode extends DocumentNode {
    /**
     * Capacity of the value sampler of each instance.
     */
    static final int SAMPLE_SIZE = 1000;

    final FieldNode ref;
    FieldType type;
    double fraction;
    private final ReservoirSampler values = new ReservoirSampler(SAMPLE_SIZE);

    public InstanceNode(FieldNode ref, FieldType type) {
        super(ref);
        this.ref = ref;
        this.type = type;
    }

    /**
     * The field whose values these are.
     */
    public FieldNode getNode() {
        return ref;
    }

    public FieldType getType() {
        return type;
    }

    public String getTypeName() {
        return type.toString();
    }

    /**
     * The share of the field's occurrences that have this type.
     */
    public double getFraction() {
        return fraction;
    }

    @Override
    void computeShares() {
        // Share of the field: 30 of 40 occurrences gives 0.75. This is double division, so a
        // parent count of 0 gives NaN or Infinity, not an exception.
        fraction = (double) count / (double) parent.count;
    }

    @Override
    public void computeGlobalShare() {
        // Share of all documents: fraction 0.75 under a field with globalShare 0.4 gives 0.3.
        // computeShares and the field's globalShare must come first.
        globalShare = fraction * parent.globalShare;
    }

    /**
     * Whether values of this type can hold fields (objects and arrays).
     */
    public boolean canExpand() {
        return false;
    }

    public boolean hasNestedFields() {
        return !getNestedFields().isEmpty();
    }

    /**
     * The fields inside the values of this type: object fields or array element positions.
     */
    public Collection<FieldNode> getNestedFields() {
        return List.of();
    }

    protected void addValue(Object raw) {
        values.add(raw);
    }

    /**
     * Figures of the sampled values that a chart can show: the most frequent strings, the
     * true/false split of booleans, the ranges of numbers.
     */
    public List<Object> getStatistics() {
        if (values.isEmpty()) {
            return List.of();
        }
        // Numeric nodes are handled before the type switch. A sampled value with no number form
        // counts as 0.
        if (this instanceof NumericField) {
            return List.of(new ValueStats(values.stream().map(v -> NumberTypes.toNumber(v).orElse(0)).collect(Collectors.toList())));
        }
        switch (type) {
            case STRING:
                return List.of(new StringCounts(values.toMultiset()));
            case BOOLEAN:
                return List.of(new BooleanCounts(values.toMultiset()));
            default:
                return List.of();
        }
    }

    /**
     * Hands each of the node's figures to the listener at once; the analysis is complete when a
     * node is read.
     */
    public void addListener(Consumer<Object> listener) {
        // Calls the listener for each figure before returning. With no sampled values it is never
        // called.
        getStatistics().forEach(listener);
    }

    @Override
    protected void fillModel(NodeModel model) {
        super.fillModel(model);
        ((InstanceModel) model).type = type.toString();
        ((InstanceModel) model).fraction = fraction;
    }

    @Override
    public void readModel(NodeModel model) {
        super.readModel(model);
        // The type is taken from the model, replacing the one given to the constructor.
        type = FieldType.fromString(((InstanceModel) model).type);
        fraction = ((InstanceModel) model).fraction;
    }

    public InstanceModel toInstanceModel() {
        final InstanceModel model = new InstanceModel();
        fillModel(model);
        return model;
    }

    @Override
    public NodeModel toModel() {
        return toInstanceModel();
    }

    @Override
    public String toString() {
        return getTypeName();
    }
}
