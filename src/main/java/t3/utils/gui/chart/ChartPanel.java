/*
 * Abstract base that wraps a JavaFX chart in a vertical box under a header row holding a title
 * label and a menu button, and returns that box from getComponent. Subclasses supply the two axes,
 * draw series in renderSeries, and may extend appendStyles; setData stores the list and hands it
 * to renderSeries unless paused. Styling is rebuilt as one inline stylesheet by refreshStyles
 * whenever the pause state changes. The fluent setters store formatters and handlers that
 * subclasses read while rendering, and passing null to most of them installs a default.
 */
package t3.utils.gui.chart;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import t3.utils.widgets.FutureUtils;
import t3.utils.gui.DisplayScale;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.NumberFormats;

public abstract class ChartPanel {
  /**
   * Read once when the panel is built: a dark theme uses its primary background (white if the
   * theme lacks it), any other theme plain white, so a later theme switch does not change this
   * value.
   */
  private final String backgroundColor = ThemeManager.INSTANCE.currentThemeIsDark() ? Theme.getColorOr("primary-background", "#FFFFFF") : "#FFFFFF";
  private final String tertiaryColor = Theme.getColorOr("tertiary-background", "#F0F0F0");
  private final String textColor = Theme.getColorOr("text", "#000000");
  protected final Chart chart;
  private VBox container = new VBox();
  /**
   * Always holds the latest list passed to setData, even while paused, so that unpausing can
   * render it.
   */
  private List data = Collections.emptyList();
  /**
   * The list most recently rendered; only its size is compared while paused.
   */
  private List lastData = Collections.emptyList();

  private Object userData;
  protected Function xValueMapper;
  private Function<Number, String> valueLabeler;
  protected SeriesLabelFormatter tooltipFormatter;
  protected Optional<Consumer<SeriesData>> seriesClickHandler = Optional.empty();
  protected Optional<Consumer<MouseEvent>> mouseClickHandler = Optional.empty();
  protected StringConverter tickConverter;
  protected Optional<Insets> labelInsets = Optional.empty();
  private boolean paused;
  private String title;

  protected abstract Axis getPrimaryAxis();

  protected abstract Axis getSecondaryAxis();

  protected Chart getChart() {
    return chart;
  }

  protected abstract void renderSeries(List data);

  protected ChartPanel(Chart chart) {
    this.chart = chart;
    if (ThemeManager.INSTANCE.currentThemeIsDark()) {
      chart.setBackground(new Background(new BackgroundFill(themeColor("secondary-background"), CornerRadii.EMPTY, Insets.EMPTY)));
    }

    // disable animation
    chart.setAnimated(false);
    // This constructor calls the abstract axis getters and setTickFormatter, so a subclass must be
    // able to return its axes before its own constructor body has run.
    getPrimaryAxis().setTickLabelsVisible(false);
    getSecondaryAxis().setTickLabelsVisible(false);
    chart.setLegendVisible(false);
    // Hide the title
    chart.setTitle(null);
    // The null arguments install the defaults, so subclasses never see a null formatter, labeler
    // or mapper.
    setTickFormatter(null);
    setValueLabeler(null);
    setTooltipFormatter((SeriesLabelFormatter) null);
    setXValueMapper(null);

    refreshStyles();

    // The header must be the first child because refreshHeader replaces child 0; the title is
    // still null at this point.
    Node header = createHeader();
    container.getChildren().addAll(header, chart);
  }

  public final void setData(List data) {
    this.data = data;
    // While paused a new list is only rendered if its size differs from the last rendered one; for
    // example, with 3 series shown, a new 3-series list is kept but not drawn, while a 4-series
    // list is drawn.
    if (!paused || lastData.size() != data.size()) {
      lastData = this.data;
      renderSeries(data);
    }
  }

  public final Region getComponent() {
    // lets the panel be found from the returned region
    container.setUserData(this);
    return container;
  }

  public ChartPanel setTitle(String title) {
    this.title = title;
    refreshHeader();
    return this;
  }

  public final ChartPanel setMaxHeight(double maxHeight) {
    chart.setMaxHeight(maxHeight);
    return this;
  }

  public final ChartPanel setMaxWidth(double maxWidth) {
    chart.setMaxWidth(maxWidth);
    return this;
  }

  public final ChartPanel setMaxSize(double maxWidth, double maxHeight) {
    this.setMaxWidth(maxWidth);
    this.setMaxHeight(maxHeight);
    return this;
  }

  public final ChartPanel setMinHeight(double minHeight) {
    chart.setMinHeight(minHeight);
    return this;
  }

  public final ChartPanel setMinWidth(double minWidth) {
    chart.setMinWidth(minWidth);
    return this;
  }

  public final ChartPanel setMinSize(double minWidth, double minHeight) {
    this.setMinWidth(minWidth);
    this.setMinHeight(minHeight);
    return this;
  }

  public final ChartPanel resetLabelFormat() {
    final Function<Number, String> formatter = defaultTickFormatter();
    // The new labeler maps each value through xValueMapper, which must then return a Number or the
    // cast fails, and formats it with the default tick formatter.
    setValueLabeler(v -> formatter.apply(((Number) xValueMapper.apply(v)).doubleValue()));
    return this;
  }

  public final ChartPanel setTickFormatter(Function<Number, String> format) {
    format = format != null ? format : defaultTickFormatter();
    // The converter is also used for the y text in tooltips, so tick labels and tooltips match; it
    // is only installed on the primary axis when that axis is a NumberAxis.
    tickConverter = new TickLabelConverter(this, format);
    if (getPrimaryAxis() instanceof NumberAxis)
      ((NumberAxis) getPrimaryAxis()).setTickLabelFormatter(tickConverter);
    return this;
  }

  public final ChartPanel setValueLabeler(Function<Number, String> valueLabeler) {
    this.valueLabeler = valueLabeler != null ? valueLabeler : v -> Objects.toString(v);
    return this;
  }

  private final Function<Number, String> defaultTickFormatter() {
    return (Number value) -> NumberFormats.formatNumber(value.doubleValue());
  }

  public final ChartPanel usePercentFormat() {
    // Percent format fixed to one fraction digit, so 0.1234 renders as "12.3%".
    NumberFormat pf = NumberFormat.getPercentInstance(Locale.ENGLISH);
    pf.setMinimumFractionDigits(1);
    pf.setMaximumFractionDigits(1);
    this.setTickFormatter(v -> pf.format(v));
    return this;
  }

  public final ChartPanel setPrimaryTickLabelsVisible(boolean b) {
    getPrimaryAxis().setTickLabelsVisible(b);
    return this;
  }

  public final ChartPanel setSecondaryTickLabelsVisible(boolean b) {
    getSecondaryAxis().setTickLabelsVisible(b);
    return this;
  }

  public final ChartPanel setLegendVisible(boolean b) {
    chart.setLegendVisible(b);
    return this;
  }

  public final ChartPanel setLegendSide(Side b) {
    chart.setLegendSide(b);
    return this;
  }

  public final ChartPanel setXValueMapper(Function f) {
    if (f == null) {
      xValueMapper = Function.identity();
    } else {
      // Wrapping keeps the stored mapper a plain Function over any object; null instead gives the
      // identity mapper.
      xValueMapper = (Object value) -> f.apply(value);
    }
    return this;
  }

  public final ChartPanel setSeriesClickHandler(Consumer<SeriesData> handler) {
    this.seriesClickHandler = Optional.ofNullable(handler);
    return this;
  }

  public final ChartPanel setMouseClickHandler(Consumer<MouseEvent> handler) {
    this.mouseClickHandler = Optional.ofNullable(handler);
    return this;
  }

  public final void setUserData(Object data) {
    userData = data;
  }

  public final Object getUserData() {
    return userData;
  }

  public final ChartPanel setLabelInsets(Insets insets) {
    this.labelInsets = Optional.ofNullable(insets);
    return this;
  }

  public final ChartPanel setTooltipFormatter(SeriesLabelFormatter f) {
    if (f == null)
      f = (series, xStr, yStr) -> xStr + " => " + yStr;
    tooltipFormatter = f;
    return this;
  }

  public final ChartPanel setTooltipFormatterFunction(BiFunction<String, String, String> f) {
    return setTooltipFormatter((series, xStr, yStr) -> f.apply(xStr, yStr));
  }

  public final ChartPanel setPaused(boolean p) {
    paused = p;
    // Styles are rebuilt first so the plot background switches between plain and the pause image.
    refreshStyles();

    if (!paused) {
      // With paused now false, setData always renders the stored list.
      setData(data);
    }
    return this;
  }

  public final boolean isPaused() {
    return paused;
  }

  protected final void refreshStyles() {
    StringBuilder sb = new StringBuilder();
    appendStyles(sb, data);
    // Clearing first stops repeated refreshes from stacking stylesheets on the chart.
    chart.getStylesheets().clear();
    InlineStylesheets.add(chart, sb.toString());
  }

  protected void appendStyles(StringBuilder sb, List data) {
    // Without label insets the title gets a bottom padding of 20 scaled by FutureUtils.scale and
    // no other padding.
    final Insets insets = labelInsets.orElse(new Insets(0, 0, FutureUtils.scale(20), 0));
    if (!paused) {
      sb.append(".chart-plot-background { -fx-background-color: " + backgroundColor + "; }\n");
    } else {
      // A paused plot shows a pause image, the @2x variant on high-DPI displays, drawn at 1em from
      // the corner over the tertiary colour.
      sb.append(".chart-plot-background { -fx-background-image: url('"
          + DisplayScale.class.getClassLoader().getResource("t3/utils/other/pause" + (DisplayScale.isHighDpi() ? "@2x" : "") + ".png").toExternalForm()
          + "'); ");

      sb.append("-fx-background-color: " + tertiaryColor + ";");

      sb.append("-fx-background-position: 1em 1em;");
      sb.append("-fx-background-size: 4em 4em;");
      sb.append("-fx-background-repeat: no-repeat; }");
    }

    sb.append(".chart-legend { -fx-background-color: " + tertiaryColor + ";} \n");
    sb.append(".chart-legend-item { -fx-text-fill: " + textColor + ";} \n");
    sb.append(".axis { -fx-tick-label-fill: " + textColor + "; }");
    // CSS padding order is top, right, bottom, left.
    sb.append(".chart-title { -fx-label-padding: " + insets.getTop() + " " + insets.getRight() + " " + insets.getBottom() + " " + insets.getLeft() + ";}\n");
  }

  private Button createMenuButton() {
    Button menuBtn = new Button("\u2261");
    menuBtn.setStyle("-fx-background-color: " + tertiaryColor + "; -fx-text-fill: " + textColor + "; -fx-background-insets: 0 0 -1 0, 0,1; -fx-background-radius: 4,4,3; -fx-padding: 6px 8px; ");

    menuBtn.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
      // The handler is read at click time, so a handler set after construction still receives the
      // clicks.
      mouseClickHandler.ifPresent(h -> h.accept(e));
    });
    return menuBtn;
  }

  Node createHeader() {
    HBox header = new HBox();
    header.setAlignment(Pos.CENTER);
    header.setPadding(new Insets(20, 0, 0, 0));
    if (ThemeManager.INSTANCE.currentThemeIsDark()) {
      header.setBackground(new Background(new BackgroundFill(themeColor("secondary-background"), CornerRadii.EMPTY, Insets.EMPTY)));
    }

    // create title label
    Label titleLabel = new Label(title);
    titleLabel.getStyleClass().add("chart-title");
    titleLabel.setTextFill(themeColor("text"));
    titleLabel.setPadding(new Insets(0, 10, 0, 20));
    header.getChildren().add(titleLabel);

    // menu button
    Button menuButton = createMenuButton();
    header.getChildren().add(menuButton);
    return header;
  }

  void refreshHeader() {
    container.getChildren().remove(0);
    container.getChildren().add(0, createHeader());
  }

  /**
   * Converts 0 to 255 channels to the 0 to 1 range Color expects, e.g. 255 becomes 1.0 and 128
   * about 0.502.
   */
  private Color themeColor(String name) {
    return new Color(Theme.getRgb(name).getRed() / 255D,
        Theme.getRgb(name).getGreen() / 255D,
        Theme.getRgb(name).getBlue() / 255D,
        Theme.getRgb(name).getAlpha() / 255D);
  }

}
