/*
 * Checks that LogWriter writes each buffered entry as one line with a timestamp, an optional level
 * and an optional field tag. It also checks that the writer empties the buffer once written and
 * keeps the entries when the writer passed in is refused.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogMessage;

class LogWriterTest {

    @Test
    void eachLineHasItsTimeLevelTagAndIdTheBufferIsEmptiedOnceWrittenAndKeptOnARefusal() throws Exception {
        LogBuffer buffer = new LogBuffer();
        buffer.logInfo("started");
        buffer.logWarning(LogMessage.create("Skipped", "age"));
        buffer.logError("failed");
        buffer.logMessage(LogMessage.create("Move up", "name"));
        StringWriter text = new StringWriter();
        try (BufferedWriter writer = new BufferedWriter(text)) {
            LogWriter.write(buffer, writer, true);
            // The second write finds the buffer already empty, so the output still has four lines.
            LogWriter.write(buffer, writer, true);
        }
        String[] lines = text.toString().split(System.lineSeparator());
        assertEquals(4, lines.length);
        // Timestamp pattern: bracketed date, time and a zone token, then a space. Levelled lines
        // add a second space before the level tag, while the plain message on the last line
        // follows directly.
        String time = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\S+\\] ";
        assertTrue(lines[0].matches(time + " \\[INFO\\] started"), lines[0]);
        assertTrue(lines[1].matches(time + " \\[WARNING\\] \\(Field ID: age\\) Skipped"), lines[1]);
        assertTrue(lines[2].matches(time + " \\[ERROR\\] failed"), lines[2]);
        assertTrue(lines[3].matches(time + "\\(Field ID: name\\) Move up"), lines[3]);

        buffer.logMessage("kept");
        // A bare StringWriter, where the first call had a BufferedWriter, is refused with
        // IllegalArgumentException, and the unwritten entry stays in the buffer.
        assertThrows(IllegalArgumentException.class, () -> LogWriter.write(buffer, new StringWriter(), true));
        assertEquals(1, buffer.getEntries().size());
    }
}
