package t3.i.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bson.BsonValue;

import app.utils.document.FieldType;
import t3.schema.model.dto.FieldModel;
import t3.schema.model.dto.InstanceModel;
import t3.schema.model.dto.NodeModel;
import t3.schema.model.stats.ByteHistogram;
import t3.schema.model.stats.FieldKind;

/**
 * The array values of a field: a field node for each of the first element positions, the lengths
 * of the arrays and the BSON types of all their elements.
 */
public class ArrayField extends InstanceNode {
    /**
     * Element positions past this one are counted in the lengths and types only.
     */
    public static final int MAX_ELEMENTS = 20;

    /**
     * The Integer keys keep positions in numeric order, so element 10 follows 9 rather than 1.
     */
    private final Map<Integer, FieldNode> elements = new TreeMap<>();
    /**
     * Array length mapped to the number of arrays of that length.
     */
    private final Map<Integer, Long> lengths = new TreeMap<>();
    /**
     * BSON type number mapped to its element count, over every element of every array.
     */
    private final Map<Integer, Long> elementTypes = new TreeMap<>();

    public ArrayField(FieldNode ref) {
        super(ref, FieldType.ARRAY);
    }

    public Collection<FieldNode> getElements() {
        return elements.values();
    }

    /**
     * The node of the element at a position, named by its index from 0.
     */
    public FieldNode getOrCreateElement(int index) {
        // Creates the node on first request and returns the same node after that.
        return elements.computeIfAbsent(index, i -> new FieldNode(this, String.valueOf(i), TextSetter.ARRAY_ELEMENT));
    }

    @Override
    public boolean canExpand() {
        return true;
    }

    @Override
    public Collection<FieldNode> getNestedFields() {
        return getElements();
    }

    @Override
    protected void addValue(Object raw) {
        final List<?> array = (List<?>) raw;
        // An empty array counts under length 0 and adds no element types.
        lengths.merge(array.size(), 1L, Long::sum);
        for (Object element : array) {
            // Every element of the array is counted, positions past MAX_ELEMENTS included. An
            // element that is not a BsonValue throws ClassCastException.
            elementTypes.merge((int) ((BsonValue) element).getBsonType().getValue(), 1L, Long::sum);
        }
    }

    @Override
    public List<Object> getStatistics() {
        // No arrays seen gives no figures at all, not an empty chart.
        if (lengths.isEmpty()) {
            return List.of();
        }
        final List<Object> statistics = new ArrayList<>();
        // Keys and counts are copied from the same map, so the x and y lists line up pair by pair.
        statistics.add(new FieldKind("Array lengths", "Elements", "Arrays", new ArrayList<>(lengths.keySet()), new ArrayList<>(lengths.values())));
        if (!elementTypes.isEmpty()) {
            statistics.add(new ByteHistogram(elementTypes));
        }
        return statistics;
    }

    @Override
    protected void fillModel(NodeModel model) {
        super.fillModel(model);
        elements.values().forEach(element -> ((InstanceModel) model).fields.add(element.toFieldModel()));
    }

    @Override
    public void readModel(NodeModel model) {
        super.readModel(model);
        // All elements are replaced; a position listed twice in the model keeps the last one.
        elements.clear();
        for (FieldModel element : ((InstanceModel) model).fields) {
            // Element names must be decimal indexes; any other name throws NumberFormatException.
            elements.put(Integer.valueOf(element.name), (FieldNode) createFromModel(this, element));
        }
    }
}
