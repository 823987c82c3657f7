/*
 * Immutable pairing of a level, a timestamp and a message, made by LogBuffer and read by
 * LogWriter.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log;

import java.util.Date;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogMessage;

class LogRecord
{
    private final LogLevel level;

    private final LogMessage entry;

    private final Date timestamp;

    /**
     * Takes the timestamp before the message, which is not the order the fields are declared in.
     */
    LogRecord(final LogLevel level, final Date timestamp, final LogMessage entry)
    {
        this.level = level;

        this.entry = entry;

        this.timestamp = timestamp;
    }

    LogLevel getLevel()
    {
        return level;
    }

    LogMessage getEntry()
    {
        return entry;
    }

    Date getTimestamp()
    {
        return timestamp;
    }
}
