package t3.utils.gui.chart;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import org.eclipse.swt.graphics.RGB;

/**
 * One item of a chart: a key with a value (a slice or a bar), or, for line charts, a key with
 * its points. The colour is optional; without one the palette picks it.
 */
public class SeriesData {
    private final Object key;
    private final double value;
    /**
     * Filled only through addPoint; pie and bar items leave it empty.
     */
    private final List<Pair<Number, Number>> points = new ArrayList<>();
    /**
     * Null until set, and null lets the palette choose.
     */
    private RGB color;

    public SeriesData(Object key, double value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public double getValue() {
        return value;
    }

    public RGB getColor() {
        return color;
    }

    public void setColor(RGB color) {
        this.color = color;
    }

    /**
     * Returns this so that points can be chained.
     */
    public SeriesData addPoint(Number x, Number y) {
        points.add(new Pair<>(x, y));
        return this;
    }

    public List<Pair<Number, Number>> getPoints() {
        // The list itself, not a copy: changes made through it reach this item.
        return points;
    }

    @Override
    public String toString() {
        // A null key gives the text "null".
        return String.valueOf(key);
    }
}
