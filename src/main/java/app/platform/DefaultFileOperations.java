/*
 * Implements FileOperations directly on the JDK and Commons IO. writeAtomic replaces a file
 * through a temporary copy and a backup, so a failed final move restores the previous content
 * instead of leaving a partial file.
 */
package app.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class DefaultFileOperations
        implements FileOperations {
    @Override
    public Path createDirectories(Path path) throws IOException {
        return Files.createDirectories(path);
    }

    @Override
    public boolean exists(File file) {
        return file.exists();
    }

    @Override
    public String readText(File file, Charset charset) throws IOException {
        return FileUtils.readFileToString(file, charset);
    }

    @Override
    public void writeAtomic(File file, byte[] content) throws IOException {
        // A fresh UUID gives each call its own side files, e.g. config.json.<uuid>.tmp and
        // config.json.<uuid>.backup, so two calls never share them.
        String uuid = UUID.randomUUID().toString();
        File backup = new File(file.getAbsolutePath() + "." + uuid + ".backup");
        File temp = new File(file.getAbsolutePath() + "." + uuid + ".tmp");
        try {
            // Unchanged content: only touch the modification time
            if (file.exists() && file.length() < 10000000L && Arrays.equals(FileUtils.readFileToByteArray(file), content)) {
                Files.setLastModifiedTime(file.toPath(), FileTime.from(Instant.now()));
                return;
            }
            FileUtils.deleteQuietly(temp);
            FileUtils.deleteQuietly(backup);
            FileUtils.writeByteArrayToFile(temp, content);
            if (file.exists()) {
                FileUtils.moveFile(file, backup);
            }
            try {
                FileUtils.moveFile(temp, file);
            }
            catch (IOException e) {
                // Puts the original back from the backup before rethrowing the move failure.
                FileUtils.deleteQuietly(file);
                FileUtils.moveFile(backup, file);
                throw e;
            }
        }
        finally {
            // Removes whichever side files remain. After a successful swap, only the backup is
            // left to delete here.
            FileUtils.deleteQuietly(temp);
            FileUtils.deleteQuietly(backup);
        }
    }

    @Override
    public Date lastModified(File file) {
        // A null file yields the epoch instead of throwing.
        if (file == null) {
            return Date.from(Instant.EPOCH);
        }
        return new Date(file.lastModified());
    }
}
