package t3.utils.docs.model;

/**
 * The kind of an element in a completion entry's documentation: running text or an example.
 */
public enum ElementType {
    /**
     * Two kinds only; a switch over them needs no further case.
     */
    DESCRIPTION,
    EXAMPLE
}
