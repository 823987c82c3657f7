package t3.utils.connman.version;

import com.google.common.base.Strings;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number major.minor.patch, as the server or the program reports it.
 */
public final class ServerVersion implements Comparable<ServerVersion> {
    private static final Pattern STRICT = Pattern.compile("v?\\d+\\.\\d+(\\.\\d+)?([-+][\\w.]*)?");
    private static final Pattern LOOSE = Pattern.compile("(\\d+\\.\\d+(\\.\\d+)?)");
    private static final Pattern LEGACY = Pattern.compile("version\\s+v?(\\d+\\.\\d+(\\.\\d+)?)");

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
        // Splits on dots, dashes, plus signs and spaces. Reading stops at the first part that is
        // not all digits, and missing parts stay 0: "4.4.1-rc0" gives 4.4.1, "4.4" gives 4.4.0,
        // "v4.4" gives 0.0.0. Null text throws.
        String[] parts = text.trim().split("[.\\-+ ]");
        int[] numbers = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            if (!parts[i].matches("\\d+")) {
                break;
            }
            // Digits beyond int range make parseInt throw NumberFormatException.
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return of(numbers[0], numbers[1], numbers[2]);
    }

    /**
     * Parses text that is only a version, "100.9.4" or "v4.4"; null for anything else.
     */
    public static ServerVersion parseStrict(String text) {
        // The leading "v" is removed because parse would stop at "v4" and give 0.0.0.
        return text != null && STRICT.matcher(text.trim()).matches() ? parse(text.trim().replaceFirst("^v", "")) : null;
    }

    /**
     * The first version in the text, as in "mongodump version: 100.9.4" or "version 100.9"; null
     * when there is none.
     */
    public static ServerVersion parseLoose(String text) {
        Matcher matcher = LOOSE.matcher(Strings.nullToEmpty(text));
        return matcher.find() ? parse(matcher.group(1)) : null;
    }

    /**
     * The shell's version, as "mongosh --version" prints it ("2.4.2").
     */
    public static ServerVersion parseMongoshVersion(String text) {
        return parseStrict(text);
    }

    /**
     * The legacy shell's version: "MongoDB shell version v4.4.6" or "version 5.0".
     */
    public static ServerVersion parseLegacyVersion(String text) {
        Matcher matcher = LEGACY.matcher(Strings.nullToEmpty(text));
        // "version" must be followed by whitespace, so "version: 5.0" gives null.
        return matcher.find() ? parse(matcher.group(1)) : null;
    }

    public boolean isAtLeast(ServerVersion other) {
        return compareTo(other) >= 0;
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
        // Equal exactly when all three numbers are, which matches hashCode.
        return o instanceof ServerVersion other && compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        // Always three parts, so a parsed "4.4" prints as "4.4.0".
        return major + "." + minor + "." + patch;
    }
}
