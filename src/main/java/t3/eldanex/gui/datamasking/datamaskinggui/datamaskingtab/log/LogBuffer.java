/*
 * Collects log records in memory in the order they are added, each stamped with the time of the
 * call and with the level of the method used. Overloads that take a String first wrap the text
 * with LogMessage.fromText. LogWriter reads the queue and clears it after writing.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.LogMessage;

public class LogBuffer
{
    private final Queue entries = new LinkedList();

    /**
     * Returns the live queue, not a copy, so code in this package sees and can change the stored
     * records.
     */
    Queue getEntries()
    {
        return entries;
    }

    public void logInfo(final String entry)
    {
        this.entries.add(new LogRecord(LogLevel.INFO, new Date(), LogMessage.fromText(entry)));
    }

    public void logInfo(final LogMessage entry)
    {
        this.entries.add(new LogRecord(LogLevel.INFO, new Date(), entry));
    }
    
    public void logWarning(final String entry)
    {
        this.entries.add(new LogRecord(LogLevel.WARNING, new Date(), LogMessage.fromText(entry)));
    }
    
    public void logWarning(final LogMessage entry)
    {
        this.entries.add(new LogRecord(LogLevel.WARNING, new Date(), entry));
    }

    public void logError(final String entry)
    {
        this.entries.add(new LogRecord(LogLevel.ERROR, new Date(), LogMessage.fromText(entry)));
    }
    
    public void logError(final LogMessage entry)
    {
        this.entries.add(new LogRecord(LogLevel.ERROR, new Date(), entry));
    }

    public void logMessage(final String entry)
    {
        this.entries.add(new LogRecord(LogLevel.LOG, new Date(), LogMessage.fromText(entry)));
    }
    
    public void logMessage(final LogMessage entry)
    {
        this.entries.add(new LogRecord(LogLevel.LOG, new Date(), entry));
    }
    
    /**
     * LogWriter calls this after a write that raised no exception.
     */
    void clear()
    {
        this.entries.clear();
    }
}
