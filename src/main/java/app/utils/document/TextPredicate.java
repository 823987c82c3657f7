package app.utils.document;

/**
 * A text test run on a node's rendered JSON: a match flag or a list of matched ranges.
 */
@FunctionalInterface
public interface TextPredicate {
    /**
     * Returns either a match flag or a list of ranges; callers must check which.
     */
    Object apply(String search, String text);
}
