package utils.sqlexport;

import java.io.IOException;

import t3.utils.export.job.output.target.OutputTarget;

/**
 * Writes statements to a target as a script: each ends with ";" on its own line, comments as they
 * are, and a blank line before each document's statements.
 */
public class ScriptWriter {
    private final OutputTarget target;
    /**
     * The number of characters written so far.
     */
    public long offset;

    public ScriptWriter(OutputTarget target) {
        this.target = target;
    }

    public void write(String statement) throws IOException {
        // Lines starting with "--" are SQL comments and get no ";"; e.g. "SELECT 1" becomes
        // "SELECT 1;" and a newline.
        append(statement.startsWith("--") ? statement + "\n" : statement + ";\n");
    }

    public void beginDocument() throws IOException {
        append("\n");
    }

    private void append(String text) throws IOException {
        target.write(text);
        // Counts the string's UTF-16 chars, not the bytes the target writes.
        offset += text.length();
    }

    public void close() throws IOException {
        target.close();
    }
}
