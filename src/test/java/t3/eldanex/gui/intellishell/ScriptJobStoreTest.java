/*
 * Tests how IntelliShell jobs are kept and read back. The job helper builds a ScriptJob with one
 * unit tied to a connection id and a database, holding a fixed script and an export file target.
 * The first test saves two jobs and looks one up by connection and database, checking that the
 * script, the title, and the target with its validity flag and invalid path survive the round
 * trip. The second test feeds XStream, with the job's converters registered, element names used by
 * older files. The third checks that a unit's export normalises the path, creates missing
 * directories and tells its listeners.
 */
package t3.eldanex.gui.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.intellishell.job.ScriptJob;
import t3.eldanex.gui.intellishell.job.ScriptJobUnit;
import t3.eldanex.gui.intellishell.job.ScriptTarget;
import t3.eldanex.gui.intellishell.job.UnitTabEntry;
import t3.utils.XmlSerializer;
import t3.utils.export.ExportFile;
import t3.utils.export.source.SourceDescriptor;

class ScriptJobStoreTest {

    /**
     * The unit's source has the connection name "local", the given database and null for the other
     * fields; UnitTabEntry builds the title "local > shop" from these.
     */
    private static ScriptJob job(UUID connectionId, String database, Path target) {
        ScriptJob job = new ScriptJob(UUID.randomUUID());
        ScriptJobUnit unit = ScriptJobUnit.create(null, new SourceDescriptor(connectionId, "local", database, null, null, null));
        unit.setScript("db.items.find()");
        unit.setTarget(new ScriptTarget(new ExportFile(target)));
        job.getUnits().add(unit);
        return job;
    }

    @Test
    void keepsAJobPerDatabaseWithItsScriptAndTarget(@TempDir Path dir) {
        UUID connectionId = UUID.randomUUID();
        ScriptJobStore store = new ScriptJobStore(dir.resolve("jobs"));
        ScriptJob kept = job(connectionId, "shop", dir.resolve("out.txt"));
        // Marking the target invalid with an invalid path checks that both are kept. UnitTabEntry
        // then reports the invalid path rather than the file path.
        kept.getUnits().get(0).getTarget().setValid(false);
        kept.getUnits().get(0).getTarget().setInvalidPath("::bad::");
        store.save(kept);
        // A second job for the same connection but another database makes find choose by database,
        // not only by connection.
        store.save(job(connectionId, "other", dir.resolve("other.txt")));

        ScriptJob found = store.find(connectionId, "shop").orElseThrow();
        ScriptJobUnit unit = found.getUnits().get(0);
        assertEquals(kept.getJobId(), found.getJobId());
        assertEquals("db.items.find()", unit.getScript());
        assertEquals("local > shop", new UnitTabEntry(0, unit).getTitle());
        assertEquals(dir.resolve("out.txt").toString(), unit.getTargetFilePath());
        assertFalse(unit.getTarget().isValid());
        assertEquals("::bad::", new UnitTabEntry(0, unit).getTargetPath());
        // A null database finds nothing even though jobs exist for this connection, and an unknown
        // connection id finds nothing either.
        assertFalse(store.find(connectionId, null).isPresent());
        assertFalse(store.find(UUID.randomUUID(), "shop").isPresent());
    }

    @Test
    void readsTheNamesThatOlderFilesUse(@TempDir Path dir) {
        XStream stream = XmlSerializer.createXStream();
        ScriptJob.registerConverters(stream);
        // With the converters, the directory in bsa and the name in boa combine into an ExportFile
        // equal to dir/out.txt.
        Object file = stream.fromXML("<t3.utils.export.w><bsa>" + dir + "</bsa><boa>out.txt</boa></t3.utils.export.w>");
        assertEquals(new ExportFile(dir.resolve("out.txt")), file);
    }

    @Test
    void exportTellsTheListenersTheFileWrittenTo(@TempDir Path dir) throws Exception {
        ScriptJobUnit unit = job(UUID.randomUUID(), "shop", dir.resolve("a/out.txt")).getUnits().get(0);
        List<Object> told = new ArrayList<>();
        unit.addListener(told::add);
        // Export uses the path passed in, not the unit's own target. "a/../b/out.txt" is
        // normalised to dir/b/out.txt, b is created, and each listener receives the written path
        // once, as a string.
        Path written = unit.export(dir.resolve("a/../b/out.txt"));
        assertEquals(dir.resolve("b/out.txt"), written);
        assertTrue(Files.isDirectory(dir.resolve("b")));
        assertEquals(List.of(written.toString()), told);
    }
}
