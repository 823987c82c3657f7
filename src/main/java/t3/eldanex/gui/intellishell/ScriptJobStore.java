/*
 * Saves each ScriptJob as an XStream XML file named after its job id in one directory, built from
 * job.toMap, and rebuilds jobs from those files in find. Each find lists and parses every XML file
 * again, skips files that cannot be read, and returns the first job whose first unit matches.
 * Files.list has no defined order, so if several files match, which one is returned is not fixed.
 */
package t3.eldanex.gui.intellishell;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.intellishell.job.ScriptJob;
import t3.eldanex.gui.intellishell.job.ScriptJobUnit;
import t3.utils.AppDirectories;
import t3.utils.XmlSerializer;

/**
 * Keeps the IntelliShell's script jobs, one XML file each, so that a script and its export target
 * are there again when the shell is opened on the same database.
 */
public final class ScriptJobStore {
    private final Path directory;

    public ScriptJobStore(Path directory) {
        this.directory = directory;
    }

    public static ScriptJobStore getDefault() {
        // Each call makes a new store on the same directory; nothing is cached.
        return new ScriptJobStore(AppDirectories.resolve("intellishell"));
    }

    public void save(ScriptJob job) {
        try {
            // The directory is created on the first save, and saving the same job id again
            // overwrites its file.
            Files.createDirectories(directory);
            try (Writer out = Files.newBufferedWriter(directory.resolve(job.getJobId() + ".xml"))) {
                createStream().toXML(job.toMap(), out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The kept job whose first unit runs on the database of the connection (null for none).
     */
    public Optional<ScriptJob> find(UUID connectionId, String database) {
        // If the directory is missing, nothing has been saved yet, so the result is empty rather
        // than an error.
        if (!Files.isDirectory(directory)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(file -> file.toString().endsWith(".xml"))
                    .map(this::read)
                    .filter(job -> job != null && !job.getUnits().isEmpty())
                    .filter(job -> {
                        ScriptJobUnit unit = job.getUnits().get(0);
                        return connectionId.equals(unit.getSourceId())
                                && Objects.equals(database, unit.getSource().getDatabase());
                    })
                    .findFirst();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ScriptJob read(Path file) {
        try (Reader in = Files.newBufferedReader(file)) {
            return new ScriptJob((Map) createStream().fromXML(in));
        } catch (Exception e) {
            // A damaged file is logged and skipped, so it does not stop the search.
            Logger.warn(e, "Script job {0} could not be read", file);
            return null;
        }
    }

    private static XStream createStream() {
        XStream stream = XmlSerializer.createXStream();
        ScriptJob.registerConverters(stream);
        return stream;
    }
}
