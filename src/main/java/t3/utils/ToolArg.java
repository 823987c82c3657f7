package t3.utils;

/**
 * One command-line option of a database tool or shell: "--name" alone, or with a value.
 */
public class ToolArg {
    private final String name;
    private final String value;

    public ToolArg(String name) {
        // A null value marks an option without a value.
        this(name, null);
    }

    public ToolArg(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * An empty value still counts; only null means no value.
     */
    public boolean hasValue() {
        return value != null;
    }

    /**
     * The name only, so that messages never show a value such as a password.
     */
    @Override
    public String toString() {
        return name;
    }
}
