package t3.utils;

/**
 * Something with a text to show to the user.
 */
public interface Describable {
    String getDescription();
}
