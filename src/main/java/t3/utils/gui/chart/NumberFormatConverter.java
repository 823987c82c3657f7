/*
 * Adapts a NumberFormat to JavaFX's StringConverter, formatting numbers and parsing strings back.
 * Text that cannot be parsed becomes NaN rather than an exception.
 */
package t3.utils.gui.chart;

import java.text.NumberFormat;
import java.text.ParseException;

import javafx.util.StringConverter;

import org.apache.commons.math3.exception.NullArgumentException;

/**
 * Converts between Strings and Numbers using a {@link NumberFormat}
 */
class NumberFormatConverter extends StringConverter {

    /**
     * creates new converter
     *
     * @param format number format
     */
    public NumberFormatConverter(final NumberFormat format) {
        setFormat(format);
    }
    
    private NumberFormat formatter;

    /**
     * @param f format
     */
    public void setFormat(final NumberFormat f) {
        // A null format is rejected here, so the constructor also rejects it and formatter is
        // never null.
        if(f == null)
            throw new NullArgumentException();
        formatter = f;
    }

    public String format(final Number object) {
        return formatter.format(object);
    }

    public Number parse(final String string) {
        try {
            return formatter.parse(string);
        } catch(ParseException ex) {
            return Double.NaN;
        }
    }
    public NumberFormat getFormat() {
        return formatter;
    }

    public Object fromString(final String string) {
        return parse(string);
    }

    @Override
    public String toString(final Object object) {
        // The object must be a Number or the cast throws.
        return format((Number) object);
    }
}
