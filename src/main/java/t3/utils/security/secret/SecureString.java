/*
 * Holds a secret's characters in a private array that each constructor fills with a copy, so later
 * changes to a caller's array do not reach it. Jackson reads and writes that field directly and
 * ignores the isEmpty and isPresent getters. Equality and hash go by the characters, and toString
 * masks them.
 */
package t3.utils.security.secret;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * A secret, such as a password, kept as characters rather than as a String.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public final class SecureString {
    private char[] chars;

    public SecureString() {
        this(new char[0]);
    }

    public SecureString(char[] chars) {
        // A null array, String or SecureString all end up here and become an empty secret.
        this.chars = chars == null ? new char[0] : chars.clone();
    }

    public SecureString(String text) {
        this(text == null ? null : text.toCharArray());
    }

    public SecureString(SecureString other) {
        this(other == null ? null : other.chars);
    }

    public boolean isEmpty() {
        return chars.length == 0;
    }

    public boolean isPresent() {
        return !isEmpty();
    }

    public String reveal() {
        return new String(chars);
    }

    /**
     * Hands a copy of the characters to the reader and wipes the copy afterwards.
     */
    public void readChars(Consumer<char[]> reader) {
        char[] copy = chars.clone();
        try {
            reader.accept(copy);
        } finally {
            // Wiped even when the reader throws; the held array itself is never handed out.
            Arrays.fill(copy, '\0');
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecureString && Arrays.equals(chars, ((SecureString) o).chars);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chars);
    }

    @Override
    public String toString() {
        return "********";
    }
}
