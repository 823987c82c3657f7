package t3.utils;

/**
 * The editions of the program; which one runs depends on the installed licence.
 */
public enum Edition {
    /**
     * The order of declaration sets ordinal() and compareTo, from free to enterprise.
     */
    FREE,
    PRO,
    ENTERPRISE
}
