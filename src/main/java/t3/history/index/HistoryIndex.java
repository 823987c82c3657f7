package t3.history.index;

/**
 * Position of one entry in a collection's history. Entries are numbered by the time they were
 * made, so a later entry has a greater index.
 */
public final class HistoryIndex implements Comparable<HistoryIndex> {
    private final long value;

    private HistoryIndex(long value) {
        this.value = value;
    }

    public static HistoryIndex of(long value) {
        return new HistoryIndex(value);
    }

    public long getValue() {
        return value;
    }

    @Override
    public int compareTo(HistoryIndex other) {
        // Long.compare rather than subtraction, so indexes far apart cannot overflow the
        // comparison.
        return Long.compare(value, other.value);
    }

    @Override
    public boolean equals(Object o) {
        // This matches compareTo, so an index behaves the same in sorted and hashed collections.
        return o instanceof HistoryIndex && ((HistoryIndex) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
