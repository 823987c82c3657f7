/*
 * File system operations reached through ServiceLocator, so callers can replace real disk access;
 * DefaultFileOperations implements each one on the local disk.
 */
package app.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Date;

public interface FileOperations {
    Path createDirectories(Path path) throws IOException;

    boolean exists(File file);

    String readText(File file, Charset charset) throws IOException;

    void writeAtomic(File file, byte[] content) throws IOException;

    Date lastModified(File file);
}
