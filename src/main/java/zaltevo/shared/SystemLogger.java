package zaltevo.shared;

/**
 * A destination for the agent's event messages: the console, the UNIX syslog
 * or the Windows event log.
 */
public interface SystemLogger
{
    /**
     * Logs a message with the given severity (3 error, 6 information).
     */
    public void log(String message, int severity);
}
