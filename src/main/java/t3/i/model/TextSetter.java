package t3.i.model;

/**
 * What a field node names: a document field, one element of an array, or all elements of an
 * array.
 */
public enum TextSetter {
    DOC_FIELD,
    ARRAY_ELEMENT,
    /**
     * One node for all elements of an array together.
     */
    ARRAY_ELEMENTS_SUMMARY
}
