package t3.utils.gui.chart.builder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import t3.utils.gui.chart.SeriesData;

/**
 * The items that a chart shows, in order.
 */
public class ChartData {
    private final List<SeriesData> items;

    private ChartData(List<SeriesData> items) {
        // The list is kept as given, not copied.
        this.items = items;
    }

    public static ChartData ofItems(List<SeriesData> items) {
        return new ChartData(items);
    }

    public static ChartData ofEntries(Collection<? extends Map.Entry<?, Double>> entries) {
        // Items keep the entries' order. A null value fails when it is unboxed to double.
        return new ChartData(entries.stream().map(e -> new SeriesData(e.getKey(), e.getValue())).collect(Collectors.toList()));
    }

    /**
     * The items as slices of a whole: each value divided by the sum, so the slices add up to 1.
     * Nothing changes when the sum is 0.
     */
    public ChartData toPieData() {
        final double sum = items.stream().mapToDouble(SeriesData::getValue).sum();
        // A zero sum, such as all zeros or values that cancel, would mean dividing by zero, so the
        // items come back unchanged.
        if (sum == 0) {
            return this;
        }
        return new ChartData(items.stream().map(item -> {
            // For example, values 1 and 3 give slices 0.25 and 0.75.
            final SeriesData slice = new SeriesData(item.getKey(), item.getValue() / sum);
            // Colours carry over to the slices, but points do not.
            slice.setColor(item.getColor());
            return slice;
        }).collect(Collectors.toList()));
    }

    public List<SeriesData> getItems() {
        return items;
    }
}
