/*
 * Record levels; LogWriter prints no level label for LOG.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.log;

enum LogLevel
{
    INFO, WARNING, ERROR, LOG;
}
