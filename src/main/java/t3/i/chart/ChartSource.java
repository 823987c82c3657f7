/*
 * Builds JavaFX chart regions from schema statistics: type distributions of document nodes, top
 * string values, numeric ranges, type-code histograms, boolean splits and per-field series.
 * collectDistribution turns a node into a sorted list of type-name shares, and createTypeChart
 * draws that list as a pie or a bar chart depending on its length. The other create methods each
 * read one statistics object, turn its counts into fractions where the source holds raw counts,
 * and pass them to a ChartPalette builder. Every instance method uses the width, height and
 * interactivity fixed at construction, and each returns an empty Optional when there is nothing to
 * draw.
 */
package t3.i.chart;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.eclipse.swt.graphics.RGB;

import t3.i.model.ArrayField;
import t3.i.model.DocumentNode;
import t3.i.model.FieldNode;
import t3.i.model.InstanceNode;
import t3.i.model.NumericField;
import t3.i.model.ObjectField;
import t3.schema.model.RangeBucket;
import t3.schema.model.stats.BooleanCounts;
import t3.schema.model.stats.ByteHistogram;
import t3.schema.model.stats.FieldKind;
import t3.schema.model.stats.StringCounts;
import t3.schema.model.stats.ValueStats;
import t3.utils.NumberFormats;
import app.utils.document.BsonTypeNames;
import t3.utils.gui.chart.builder.ChartData;
import t3.utils.gui.chart.ChartPalette;
import t3.utils.gui.chart.SeriesData;
import t3.utils.widgets.FutureUtils;

public class ChartSource {

   /**
    * Pseudo type name for the share of parent documents that lack the field; colorFor matches the
    * same literal to give it a fixed colour.
    */
   public static final String NOT_SET_LABEL = "Not set";
   private final double chartWidth, chartHeight;
   /**
    * Passed to every ChartPalette this instance builds.
    */
   private final boolean interactive;

   public ChartSource(final double chartWidth, final double chartHeight, final boolean interactive) {
      this.chartWidth = chartWidth;
      this.chartHeight = chartHeight;
      this.interactive = interactive;
   }

   /**
    * Title for the type chart, picked by node class in the same order as collectDistribution; the
    * subclass checks come before the FieldNode check so the more specific text wins, and any other
    * node gets no title.
    */
   public static Optional<String> describeType(final DocumentNode node) {
      final String tmp;
      if (node instanceof ObjectField) {
         tmp = "Type distribution for object instance";
      } else if (node instanceof NumericField) {
         tmp = "Type distribution for numeric instance";
      } else if (node instanceof ArrayField) {
         tmp = "Type distribution for array elements";
      } else if (node instanceof FieldNode) {
         tmp = "Type distribution";
      } else return Optional.empty();
      return Optional.of(tmp);
   }

   /**
    * Refills items with type-name shares for the node; it is cleared first, so an unsupported node
    * or one with no data leaves it empty. Example for a nested field whose parentShare is 0.8 and
    * whose children have fractions String 0.75 and Int32 0.25: String 0.6, Int32 0.2, Not set 0.2,
    * sorted as String, Not set, Int32.
    */
   public static void collectDistribution(final DocumentNode node, final List<SeriesData> items) {
      items.clear();
      final HashMap<String, Double> tmp = new HashMap<>();
      if (node instanceof ObjectField) {
         accumulateShares(((ObjectField) node).getFields(), tmp);
      } else if (node instanceof NumericField) {
         final NumericField instance = (NumericField) node;
         // Part fractions are rescaled by their sum so the numeric parts total 1; fractions 0.3
         // and 0.1 become 0.75 and 0.25.
         final double sum = Arrays.stream(instance.getParts()).mapToDouble(InstanceNode::getFraction).sum();
         tmp.putAll(Arrays.stream(instance.getParts()).collect(
               Collectors.toMap(other -> other.getType().toString(), other -> other.getFraction() / sum)));
      } else if (node instanceof ArrayField) {
         accumulateShares(((ArrayField) node).getElements(), tmp);
      } else if (node instanceof FieldNode) {
         final FieldNode asField = (FieldNode) node;
         // A field with no enclosing field is treated as the top level: only its first child is
         // read, and it is cast to ObjectField, so that child must be an object instance.
         if (asField.getDocumentParent() == null) {
            final Optional<InstanceNode> next = asField.getChildren().stream().findFirst();
            if (!next.isPresent()) return;
            accumulateShares(((ObjectField) next.get()).getFields(), tmp);
         } else {
            // Each child's fraction is weighted by how often the field occurs in its parent, and
            // shares under the same type name are summed.
            asField.getChildren().forEach(
                  child -> tmp.compute(child.getTypeName(), (k, v) -> (child.getFraction()) * asField.getParentShare() +
                                                              Optional.ofNullable(v).orElse(0.0)));
         }
         // The missing share is added only when some parent documents lack the field, so a field
         // present everywhere shows no Not set slice.
         if (asField.getDocumentParent() != null && asField.getCount() < asField.getDocumentParent().getCount())
            tmp.put(NOT_SET_LABEL, 1 - asField.getParentShare());
      } else return;
      if (tmp.isEmpty()) return;
      // Largest share first; equal shares are ordered by descending key, so "Not set" comes before
      // "Int32" at the same value.
      items.addAll(tmp.entrySet().stream().sorted((e0, e1) -> {
         final int cmp = Double.compare(e1.getValue(), e0.getValue());
         return cmp == 0 ? e1.getKey().compareTo(e0.getKey()) : cmp;
      }).map(ChartSource::toDistributionItem).collect(Collectors.toList()));
   }

   /**
    * Returns empty when collectDistribution finds nothing, so callers can skip the chart.
    */
   public Optional<Region> createTypeChart(final DocumentNode node) {

      //Fetching data
      final List<SeriesData> items = new ArrayList<>();
      collectDistribution(node, items);
      if (items.isEmpty()) return Optional.empty();

      //Constructing a pie chart
      if (items.size() > 4) {
         final Region chart = new ChartPalette(interactive)
               .setPieData(ChartData.ofItems(items).toPieData())
               .setTooltip((k, v) -> "The type '" + k + "' occurs with " + v + " probability.").hideLegend()
               .setSize(chartWidth, chartHeight)
               .setMinHeight(chartHeight)
               .hideLabels()
               .buildPieChart();
         return Optional.of(chart);
      }

      //Constructing a bar chart
      final Region chart = new ChartPalette(interactive)
            .setPieData(ChartData.ofItems(items).toPieData())
            .setCategoryLabel(ae -> "Type")
            .setItemTooltip((k, v, l) -> "The type '" + k.getKey() + "' occurs with " + l + " probability.").hideLegend()
            .setValueRange(0d, 1d)
            .setSize(chartWidth, FutureUtils.scaleY(120))
            .setMinHeight(FutureUtils.scaleY(120))
            .hideLabels()
            .buildBarChart();
      return Optional.of(chart);
   }

   /**
    * Wraps one share as a series item and applies a fixed colour when the type name has one.
    */
   private static SeriesData toDistributionItem(final Map.Entry<String, Double> e) {
      final SeriesData item = new SeriesData(e.getKey(), e.getValue());
      colorFor(e.getKey()).ifPresent(item::setColor);
      return item;
   }

   /**
    * Only the names listed here get a fixed colour; any other name, such as "Numeric", returns
    * empty and keeps the chart's own colour.
    */
   private static Optional<RGB> colorFor(final String key) {
      switch (key) {
         case "Not set":
            return Optional.of(new RGB(175, 166, 191));

         case "String":
            return Optional.of(new RGB(2, 62, 9));

         case "Object":
            return Optional.of(new RGB(104, 201, 115));

         case "Array":
            return Optional.of(new RGB(5, 190, 27));

         case "Bool":
            return Optional.of(new RGB(56, 91, 60));

         case "Double":
            return Optional.of(new RGB(62, 56, 0));

         case "Int32":
            return Optional.of(new RGB(201, 191, 99));

         case "Int64":
            return Optional.of(new RGB(190, 171, 0));

      }
      return Optional.empty();
   }

   /**
    * Mixes the type shares of several sibling fields, weighting each child's fraction by its
    * field's parentShare over the sum of all parentShares. With two fields of parentShare 1 and
    * 0.5 (sum 1.5), each holding one type at fraction 1, the shares are 0.667 and 0.333. An empty
    * collection adds nothing, so the caller's map stays empty.
    */
   private static void accumulateShares(final Collection<FieldNode> items, final HashMap<String, Double> tmp) {
      final double denominator =
            items.stream().map(FieldNode::getParentShare).reduce(0d, (a, b) -> a + b);
      items.forEach(field -> {
         field.getChildren().forEach(child -> tmp.compute(child.getTypeName(),
               (k, v) -> (child.getFraction()) * field.getParentShare() / denominator + Optional.ofNullable(v).orElse(0.0)
         ));
      });
   }

   /**
    * Draws the most frequent strings as horizontal bars, each as a fraction of source.getTotal();
    * a count of 50 out of 200 becomes 0.25.
    */
   public Optional<Region> createStringChart(final StringCounts source) {

      //Fetching data
      final List<Map.Entry<String, Double>> sorted =
            source.getTopEntries().stream().collect(Collectors.toList());
      // Without entries there is no chart; otherwise the list is padded with empty zero-valued
      // rows up to ten so the bars keep the same thickness whatever the number of real values.
      if (sorted.isEmpty()) return Optional.empty();

      //Dummy elements padding
      while (sorted.size() < 10) sorted.add(new AbstractMap.SimpleEntry<>("", 0.0));

      //Constructing HBar chart
      final List<Map.Entry<String, Double>> items = sorted.stream()
            .map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue() / source.getTotal()))
            .collect(Collectors.toList());
      // The tooltip format receives the key and its fraction in that order.
      final Region chart = new ChartPalette(interactive)
            .setSeries(ChartData.ofEntries(items))
            .setSize(chartWidth, chartHeight)
            .setMinHeight(chartHeight)
            .setTooltip((k, v) -> String.format(source.getTooltipFormat(),
                  k, v))
            .hideCategoryAxis()
            .hideValueAxis()
            .hideLegend()
            .buildHorizontalBarChart();
      return Optional.of(chart);
   }

   /**
    * Draws one bar per range bucket using the bucket's own share; a missing bucket list gives no
    * chart.
    */
   public Optional<Region> createRangeChart(final ValueStats source) {
      //Fetching data
      final Optional<List<RangeBucket>> source0 = source.getBuckets();
      if (!source0.isPresent()) return Optional.empty();
      // The bucket object itself is the series key, so the label and tooltip callbacks can cast it
      // back to RangeBucket.
      final Region chart = new ChartPalette(interactive)
            .setSeries(ChartData.ofItems(
                  source0.get().stream().map(u -> new SeriesData(u, u.getShare())).collect(
                        Collectors.toList())))
            .setCategoryLabel(RangeBucket::getLabel)
            .setItemTooltip((k, v, l) -> {
               // The tooltip format receives the share label, then the formatted lower and upper
               // bounds, in that order.
               final RangeBucket u = (RangeBucket) k.getKey();
               final String begin = NumberFormats.format(u.lower);
               final String end = NumberFormats.format(u.upper);
               return String.format(source.getTooltipFormat(), l, begin, end);
            })
            .setSize(chartWidth, chartHeight)
            .setMinHeight(chartHeight)
            .hideCategoryAxis()
            .hideValueAxis()
            .compact()
            .hideLegend()
            .buildHorizontalBarChart();
      return Optional.of(chart);
   }

   /**
    * Draws each code's share of the total count as a pie slice named by BsonTypeNames.
    */
   public Optional<Region> createByteChart(final ByteHistogram source) {
      // Counts are summed as longs and the division below multiplies by 1.0, so the shares are
      // computed in floating point; counts 30 and 10 give 0.75 and 0.25.
      final long sum = source.getCounts().values().stream().mapToLong(l -> l).sum();
      final Region chart = new ChartPalette(interactive)
            .setPieData(ChartData.ofEntries(source.getCounts().entrySet()
                  .stream()
                  .collect(Collectors.toMap(
                        a -> BsonTypeNames.nameOf((byte) (int) a.getKey()),
                        b -> b.getValue() * 1.0 / sum
                  ))
                  .entrySet())
                  .toPieData())
            .hideLegend()
            .setSize(chartWidth, chartHeight)
            .setMinHeight(chartHeight)
            .hideLabels()
            .setTooltip(
                  (k, v) -> String.format(source.getTooltipFormat(), k, v))
            .buildPieChart();
      return Optional.of(chart);
   }

   /**
    * Shows true and false as shares of the total, with the larger count inserted first.
    */
   public Optional<Region> createBooleanChart(final BooleanCounts source) {
      ImmutableSet<Map.Entry<Boolean, Double>> entries = ImmutableMap.of(
            true, source.getTrueCount() / source.getTotal(),
            false, source.getFalseCount() / source.getTotal()
      ).entrySet();
      // ImmutableMap keeps insertion order, so this swap puts false first only when it is strictly
      // more frequent; on a tie true stays first.
      if (source.getTrueCount() < source.getFalseCount()) entries = ImmutableMap.of(
            false, source.getFalseCount() / source.getTotal(),
            true, source.getTrueCount() / source.getTotal()
      ).entrySet();
      final Region chart = new ChartPalette(interactive)
            .setPieData(ChartData.ofEntries(entries
            ).toPieData())
            .setTooltip(
                  (k, v) -> "The value '" + k + "' occurs with " + v + " probability.").setSize(chartWidth, chartHeight).setMinHeight(chartHeight)
            .hideLabels().hideLegend().buildPieChart();
      // The pie is wrapped with a scaled padding of 20 on every side.
      return Optional.of(wrapWithPadding(new Insets(FutureUtils.scaleX(20)), chart));
   }

   /**
    * Returns a VBox holding the node with the given padding.
    */
   private static Region wrapWithPadding(final Insets padding, final Node node) {
      final VBox tmp = new VBox();
      tmp.getChildren().add(node);
      tmp.setPadding(padding);
      return tmp;
   }

   /**
    * Copies the labels, value series and title of the field kind into chart options and builds a
    * FieldChart; its minimum height is fixed at 400 and does not use chartHeight.
    */
   public Optional<Region> createFieldChart(final FieldKind field) {
      final ChartOptions options = new ChartOptions();
      options.yLabel =field.getYLabel();
      options.xLabel =field.getXLabel();
      options.xValues =field.getXValues();
      options.yValues =field.getYValues();
      options.title =field.getTitle();
      Region chart = new FieldChart(options).build();
      chart.setMinSize(chartWidth, 400);
      return Optional.of(chart);
   }
}
