package t3.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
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
     * The number with the user's grouping, e.g. "1,200".
     */
    public static String format(Number number) {
        // Uses the default locale, so grouping follows the user, e.g. "1.200" under German; a new
        // formatter per call, as NumberFormat is not thread-safe.
        return java.text.NumberFormat.getNumberInstance().format(number);
    }

    /**
     * The ranges (start, exclusive end) where search stands in text as a whole word, i.e. not
     * preceded or followed by a letter, digit or underscore.
     */
    public static List<Pair<Integer, Integer>> findWords(String text, String search) {
        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
        // An empty search would match at every index, so empty input gives no ranges.
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(search)) {
            return ranges;
        }
        int start = text.indexOf(search);
        while (start >= 0) {
            int end = start + search.length();
            // Positions before the start and past the end count as non-word, so matches at either
            // edge qualify.
            if (!isWordChar(text, start - 1) && !isWordChar(text, end)) {
                ranges.add(new Pair<>(start, end));
            }
            // Searching from start + 1 also finds overlapping matches, e.g. "a a" in "a a a" gives
            // (0, 3) and (2, 5).
            start = text.indexOf(search, start + 1);
        }
        return ranges;
    }

    private static boolean isWordChar(String text, int index) {
        if (index < 0 || index >= text.length()) {
            return false;
        }
        char c = text.charAt(index);
        // Letters and digits of any script count, e.g. "é", not only ASCII.
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * A name as typed, for comparing: without surrounding blanks; null gives "".
     */
    public static String normalize(String name) {
        return StringUtils.trimToEmpty(name);
    }

    /**
     * A name as given a query or tab: without surrounding blanks; null stays null.
     */
    public static String normalizeName(String name) {
        return StringUtils.trim(name);
    }

    /**
     * The name with the characters that file names may not hold replaced by "_".
     */
    public static String toSafeName(String name) {
        // Each of \ / : * ? " < > | becomes one underscore, e.g. "a/b:c" gives "a_b_c".
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * The count with the noun, plural unless the count is one: "2 files".
     */
    public static String pluralize(int count, String noun) {
        // Adds a plain "s": "1 file", "0 files".
        return count + " " + (count == 1 ? noun : noun + "s");
    }

    /**
     * The noun, plural unless the count is one: "conflicts".
     */
    public static String pluralize(String noun, int count) {
        return count == 1 ? noun : noun + "s";
    }

    /**
     * The name followed by its qualifier in parentheses, or the name alone when there is none.
     */
    public static String format(String name, String qualifier) {
        return StringUtils.isBlank(qualifier) ? name : name + " (" + qualifier + ")";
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
            // A fraction or exponent gives a Double, e.g. "1.0" gives 1.0 and "1e3" gives 1000.0,
            // while "10" stays integral.
            if (number.scale() > 0 || text.contains("e") || text.contains("E")) {
                return number.doubleValue();
            }
            // Integers beyond the long range throw ArithmeticException and give null.
            long value = number.longValueExact();
            // Integer when the value fits an int, else Long, e.g. "3000000000" gives a Long.
            return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    /**
     * A short number for an axis: up to two decimals below a thousand, then K, M and B, e.g. 1500
     * as "1.5K".
     */
    public static String formatNumber(double value) {
        String[] suffixes = { "", "K", "M", "B" };
        int step = 0;
        // Stops at B, so 2.5e12 gives "2500B".
        while (Math.abs(value) >= 1000 && step < suffixes.length - 1) {
            value /= 1000;
            step++;
        }
        // English symbols keep "." as the decimal point, e.g. 1234 gives "1.23K" and -1500 gives
        // "-1.5K".
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value) + suffixes[step];
    }

    /**
     * The text cut to at most max characters, ending in "..." when cut; null gives "".
     */
    public static String truncate(String text, int max) {
        // abbreviate throws IllegalArgumentException when max is below 4; text no longer than max
        // comes back unchanged.
        return StringUtils.abbreviate(StringUtils.defaultString(text), max);
    }

    /**
     * A probability from 0 to 1 as a percentage with at most one decimal, e.g. 0.3333 as "33.3%".
     */
    public static String formatProbability(double probability) {
        // Values outside 0 to 1 are not clamped, e.g. 1.5 gives "150%".
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(probability * 100) + "%";
    }
}
