package t3.utils;

/**
 * A component whose settings the main window can apply.
 */
public interface Configurable {

    void apply();
}
