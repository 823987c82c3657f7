/*
 * Writes text to a UTF-8 file. open creates any missing parent folders and a buffered writer that
 * replaces the file's content, write passes text to it, and close closes it, so open must come
 * first.
 */
package t3.utils.export.job.output.target;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file, in UTF-8, made anew with its folders when opened.
 */
public class FileOutputTarget implements OutputTarget {
    private final Path path;
    private Writer writer;

    public FileOutputTarget(String path) {
        this.path = Path.of(path);
    }

    @Override
    public void open() throws IOException {
        // A bare file name has no parent, so no folders are made.
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
    }

    @Override
    public void write(String text) throws IOException {
        writer.write(text);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
