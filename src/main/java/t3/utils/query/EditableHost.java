package t3.utils.query;

/**
 * An editor whose text marks unsaved changes only while it has a query loaded or named.
 */
public interface EditableHost {
}
