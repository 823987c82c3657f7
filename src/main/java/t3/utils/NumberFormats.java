package t3.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;

/**
 * Text helpers: numbers to and from text, and whole-word search.
 */
public final class NumberFormats {
    private NumberFormats() {
    }

    /**
     * The ranges (start, exclusive end) where search stands in text as a whole word, i.e. not
     * preceded or followed by a letter, digit or underscore.
     */
    public static List<Pair<Integer, Integer>> findWords(String text, String search) {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(search)) {
            return ranges;
        }
        int start = text.indexOf(search);
        while (start >= 0) {
            int end = start + search.length();
            if (!isWordChar(text, start - 1) && !isWordChar(text, end)) {
                ranges.add(new Pair<>(start, end));
            }
            start = text.indexOf(search, start + 1);
        }
        return ranges;
    }

    private static boolean isWordChar(String text, int index) {
        if (index < 0 || index >= text.length()) {
            return false;
        }
        char c = text.charAt(index);
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * The value as text; null stays null.
     */
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Reads an integer (Integer or Long) or a decimal number (Double); null for null, blank or
     * unreadable text.
     */
    public static Number parseNumber(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            BigDecimal number = new BigDecimal(text.trim());
            if (number.scale() > 0 || text.contains("e") || text.contains("E")) {
                return number.doubleValue();
            }
            long value = number.longValueExact();
            return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }
}
