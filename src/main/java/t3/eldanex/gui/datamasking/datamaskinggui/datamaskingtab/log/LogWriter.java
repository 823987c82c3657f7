/*
 * Formats each record in a LogBuffer as one text line and writes the lines into a TextEditor or a
 * BufferedWriter, then empties the buffer. All lines are built before any output begins. Output
 * failures are logged and not rethrown, and the buffer keeps its records in that case.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log;

import java.io.BufferedWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogMessage;
import t3.utils.widgets.FutureUtils;
import t3.utils.syntax.editor.TextEditor;

public class LogWriter
{
    /**
     * Gives the date, the 24-hour time to the second and the time zone, shown in square brackets
     * at the start of each line.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    public static void write(final LogBuffer buffer, final Object destination, final boolean append)
    {
        Objects.requireNonNull(buffer, "Data Masking session cannot be null");

        // A null destination fails both instanceof tests and also ends here.
        if (!(destination instanceof TextEditor) && !(destination instanceof BufferedWriter)) {
            throw new IllegalArgumentException("Destination must be an Editor or a BufferedWriter");
        }

        writeEntries(buffer, destination, append);
    }

    private static void writeEntries(final LogBuffer buffer, final Object destination, final boolean append)
    {
        final String newline = System.getProperty("line.separator");

        final Queue records = buffer.getEntries();

        // An empty buffer returns early, so the destination is left untouched even when append is
        // false.
        if (records == null || records.isEmpty()) {
            return;
        }

        final List<String> entries = new ArrayList<>();

        for (final LogRecord record : (Queue<LogRecord>) records) {

            final StringBuilder entry = new StringBuilder();

            final Date timestamp = record.getTimestamp();

            entry.append("[").append(dateFormat.format(timestamp)).append("] ");

            final LogLevel level = record.getLevel();

            // LOG records get no level label, and any log mode other than the two below adds no
            // ID; for example INFO with document ID 42 and message Saved gives [time]  [INFO]
            // (Document ID: 42) Saved, with two spaces before the label.
            switch (level) {
            case INFO:
                entry.append(" [INFO] ");
                break;
            case WARNING:
                entry.append(" [WARNING] ");
                break;
            case ERROR:
                entry.append(" [ERROR] ");
                break;
            }

            final LogMessage context = record.getEntry();

            switch (context.getLogMode()) 
            {
            case LOG_WITH_FIELD_ID:
                entry.append("(Field ID: ").append(context.getId()).append(") ");
                break;
            case LOG_WITH_DOC_ID:
                entry.append("(Document ID: ").append(context.getId()).append(") ");
                break;
            }
            
            entry.append(context.getMessage());

            entries.add(entry.toString());
        }

        try {

            if (destination instanceof TextEditor) {
                FutureUtils.runAndWait(() -> {

                    final TextEditor editor = (TextEditor) destination;

                    final String existingText = editor.getText();

                    final String text = String.join(newline, entries);

                    String finalText = text;

                    // keep the editor's current text in front when appending
                    if (StringUtils.isNotBlank(existingText) && append) {
                        finalText = existingText + newline + text;
                    }

                    editor.setText(finalText);
                });
            } else if (destination instanceof BufferedWriter) {
                final BufferedWriter writer = (BufferedWriter) destination;
                // Each line ends with newLine, unlike the editor text, which has no trailing
                // separator; the writer is not flushed or closed here.
                for (final CharSequence line : entries) {
                    writer.append(line);
                    writer.newLine();
                }
            }

            // Reached only if nothing above threw, so a failed write keeps the records for a later
            // attempt.
            buffer.clear();

        } catch (final Exception ex) {
            Logger.error(ex);
        }
    }
}
