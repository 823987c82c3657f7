package t3.utils;

import java.util.Optional;

import org.bson.types.Decimal128;

import app.utils.document.FieldType;

/**
 * The numeric field types and the Java numbers that stand for them.
 */
public final class NumberTypes {
    private NumberTypes() {
    }

    /**
     * The Java class of a numeric type's values; empty for a type that is not numeric.
     */
    public static Optional<Class<? extends Number>> numericType(FieldType type) {
        // A null type throws NullPointerException from the switch.
        switch (type) {
            case NUMBER:
                // NUMBER stands for double values.
                return Optional.of(Double.class);
            case NUMBER_INT:
                return Optional.of(Integer.class);
            case NUMBER_LONG:
                return Optional.of(Long.class);
            case NUMBER_DECIMAL:
                return Optional.of(Decimal128.class);
            default:
                return Optional.empty();
        }
    }

    /**
     * The value as a number when it is one; empty for anything else.
     */
    public static Optional<Number> toNumber(Object value) {
        // Null gives empty; Decimal128 counts, as it is a Number.
        return value instanceof Number ? Optional.of((Number) value) : Optional.empty();
    }
}
