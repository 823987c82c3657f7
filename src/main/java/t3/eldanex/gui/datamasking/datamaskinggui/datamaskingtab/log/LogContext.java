/*
 * Holds two separate log buffers, a primary and a secondary, created with the context and never
 * replaced.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log;

public class LogContext
{
    private final LogBuffer primaryLog = new LogBuffer();

    private final LogBuffer secondaryLog = new LogBuffer();

    public LogBuffer getPrimaryLog()
    {
        return primaryLog;
    }

    public LogBuffer getSecondaryLog()
    {
        return secondaryLog;
    }
}
