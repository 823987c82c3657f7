/*
 * Receives figures from an instance node and, for each kind of statistics it recognises, adds a
 * chart holder to the report entry. Nothing is drawn when accept runs. The holder keeps a supplier
 * that builds the chart and a function that adds the rendered image under a caption. Rendering and
 * placing are left to whatever later walks the entry's charts.
 */
package report.docs;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.layout.Region;

import t3.i.chart.ChartSource;
import t3.schema.model.stats.BooleanCounts;
import t3.schema.model.stats.ByteHistogram;
import t3.schema.model.stats.FieldKind;
import t3.schema.model.stats.StringCounts;
import t3.schema.model.stats.ValueStats;

/**
 * Adds a chart to a report entry for each figure its instance node hands on.
 */
class ChildListener implements Consumer<Object> {
    private final DocumentWriter writer;
    private final ChartSource chartSource;
    private final DocumentOutput output;
    private final NodeEntry entry;

    ChildListener(DocumentWriter writer, ChartSource chartSource, DocumentOutput output, NodeEntry entry) {
        this.writer = writer;
        this.chartSource = chartSource;
        this.output = output;
        this.entry = entry;
    }

    @Override
    public void accept(Object figures) {
        // A supplier, so the chart is only built when the holder is processed.
        final Supplier<Optional<Region>> chart;
        final String caption;
        if (figures instanceof StringCounts) {
            chart = () -> chartSource.createStringChart((StringCounts) figures);
            caption = "Most frequent values";
        } else if (figures instanceof ValueStats) {
            chart = () -> chartSource.createRangeChart((ValueStats) figures);
            caption = "Value ranges";
        } else if (figures instanceof BooleanCounts) {
            chart = () -> chartSource.createBooleanChart((BooleanCounts) figures);
            caption = "True and false values";
        } else if (figures instanceof ByteHistogram) {
            chart = () -> chartSource.createByteChart((ByteHistogram) figures);
            caption = "Types of the array elements";
        } else if (figures instanceof FieldKind) {
            chart = () -> chartSource.createFieldChart((FieldKind) figures);
            // Field kinds supply their own caption; every other kind uses a fixed one.
            caption = ((FieldKind) figures).getTitle();
        } else {
            // Figures of any other type add no chart.
            return;
        }
        final ChartHolder holder = new ChartHolder();
        holder.chartSupplier = chart;
        // Whatever addChart returns becomes the Runnable produced by imageWriter; placer is left
        // unset here.
        holder.imageWriter = image -> writer.addChart(output, caption, image);
        entry.charts.add(holder);
    }
}
