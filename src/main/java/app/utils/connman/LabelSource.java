package app.utils.connman;

/**
 * Provides a label for a given object.
 */
public interface LabelSource {

    /**
     * Derive label
     *
     * @param o an object
     * @return label
     */
    String getLabel(Object o);
}
