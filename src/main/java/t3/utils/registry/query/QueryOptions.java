package t3.utils.registry.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The options of a query in the order they were given, e.g. find, sort, limit.
 */
public class QueryOptions implements Iterable<QueryOption> {
    /**
     * Order matters, because equals, hashCode and toString all follow it. A name may occur more
     * than once.
     */
    private final List<QueryOption> options = new ArrayList<>();

    public void append(QueryOption option) {
        options.add(option);
    }

    public void setAt(int index, QueryOption option) {
        // Replaces the option and keeps its position. An index outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        options.set(index, option);
    }

    /**
     * Removes every option with that name.
     */
    public void removeNamed(String name) {
        options.removeIf(option -> option.getName().equals(name));
    }

    /**
     * The first option with that name, or null.
     */
    public QueryOption getNamed(String name) {
        return options.stream()
                .filter(option -> option.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    public QueryOption getAt(int index) {
        return options.get(index);
    }

    public boolean isEmpty() {
        return options.isEmpty();
    }

    public int size() {
        return options.size();
    }

    public Stream<QueryOption> stream() {
        return options.stream();
    }

    @Override
    public Iterator<QueryOption> iterator() {
        return options.iterator();
    }

    /**
     * A copy whose list can change apart from this one; the options themselves do not change.
     */
    public QueryOptions duplicate() {
        QueryOptions copy = new QueryOptions();
        copy.options.addAll(options);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only with equal options in the same order; the same options in another order are
        // not equal.
        return this == o || o instanceof QueryOptions && options.equals(((QueryOptions) o).options);
    }

    @Override
    public int hashCode() {
        return options.hashCode();
    }

    /**
     * The options in the shell's chained form, e.g. find([{}]).limit([5]).
     */
    @Override
    public String toString() {
        // An empty list gives the empty string. A single option gives its own text with no dot.
        return options.stream().map(QueryOption::toString).collect(Collectors.joining("."));
    }
}
