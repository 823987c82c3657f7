package t3.utils.gui.chart;

import java.util.function.Function;

import javafx.util.StringConverter;

import t3.utils.NumberFormats;

/**
 * Writes the tick labels of a chart panel's value axis with the panel's formatter.
 */
class TickLabelConverter extends StringConverter<Number> {
    private final Function<Number, String> format;

    /**
     * The panel is not kept; only the formatter is used.
     */
    TickLabelConverter(ChartPanel panel, Function<Number, String> format) {
        this.format = format;
    }

    @Override
    public String toString(Number value) {
        // A null value gives an empty label and never reaches the formatter.
        return value == null ? "" : format.apply(value);
    }

    @Override
    public Number fromString(String text) {
        return NumberFormats.parseNumber(text);
    }
}
