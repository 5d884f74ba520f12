package zaltevo.logger;

import zaltevo.shared.SystemLogger;

/**
 * ConsoleLogger logs message to the console on UNIX, or command prompt on Windows.
 */
public class ConsoleLogger implements SystemLogger
{
    /**
     * Creates a ConsoleLogger which implements <code>SystemLogger</code> interface.
     */
    public ConsoleLogger()
    {
    }

    /**
     * Logs messages to the console.
     * 
     * @param msg
     *          a text string to log
     * @param severity
     *          6 writes to standard output, 3 to standard error; others are ignored
     */
    public synchronized void log( String msg, int severity )
    {
    	// Only 6 and 3 print; every other severity is dropped silently.
    	if( severity == 6 )
    		System.out.println(msg);
    	else if( severity == 3 )
    		System.err.println(msg);
    }

}
