package t3.utils;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads text files whose encoding is not known in advance.
 */
public final class TextUtils {
    /**
     * Escapes text shown in labels and menus, where a single "&" would mark a mnemonic.
     */
    public static final Escaper ESCAPER = Escapers.builder().addEscape('&', "&&").build();

    private TextUtils() {
    }

    public static byte[] readBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    /**
     * Decodes by the byte order mark when there is one, then as strict UTF-8, and falls back to
     * ISO-8859-1, which accepts any bytes.
     */
    public static String decode(byte[] bytes) {
        // Bytes are signed in Java, hence the & 0xFF before comparing; the UTF-8 mark EF BB BF is
        // dropped from the text.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        // FE FF marks big-endian UTF-16 and FF FE little-endian; the mark is dropped.
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        }
        // Strict decoding throws on invalid sequences instead of inserting replacement characters,
        // which is what tells UTF-8 apart; an empty array gives "".
        try {
            return strictDecode(bytes, StandardCharsets.UTF_8);
        } catch (CharacterCodingException e) {
            // ISO-8859-1 maps each byte to one character, so this never fails.
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static String strictDecode(byte[] bytes, Charset charset) throws CharacterCodingException {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }
}
