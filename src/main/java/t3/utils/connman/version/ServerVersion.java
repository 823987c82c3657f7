package t3.utils.connman.version;

import java.util.Objects;

/**
 * A version number major.minor.patch, as the server or the program reports it.
 */
public final class ServerVersion implements Comparable<ServerVersion> {
    private final int major;
    private final int minor;
    private final int patch;

    private ServerVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static ServerVersion of(int major, int minor, int patch) {
        return new ServerVersion(major, minor, patch);
    }

    /**
     * Parses "4.4.1" and shorter forms such as "4.4"; text after the numbers ("4.4.1-rc0") is
     * ignored.
     */
    public static ServerVersion parse(String text) {
        String[] parts = text.trim().split("[.\\-+ ]");
        int[] numbers = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            if (!parts[i].matches("\\d+")) {
                break;
            }
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return of(numbers[0], numbers[1], numbers[2]);
    }

    public boolean matches(ServerVersion other) {
        return equals(other);
    }

    @Override
    public int compareTo(ServerVersion other) {
        int result = Integer.compare(major, other.major);
        if (result == 0) {
            result = Integer.compare(minor, other.minor);
        }
        return result == 0 ? Integer.compare(patch, other.patch) : result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerVersion other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
