package zaltevo.logger.unix;

/**
 * 
 * Thrown when a syslog socket cannot be created or a message cannot be sent.
 *
 */
public class UNIXSyslogException extends Exception
{	
	/**
	 * UNIXSyslogException
	 *
	 * @param msg
	 */
	public UNIXSyslogException(String msg)
	{
		super(msg);
	}
	

	/**
	 * UNIXSyslogException
	 *
	 * @param message
	 * @param cause
	 */
	public UNIXSyslogException( String message, Throwable cause )
	{
		// Keeps the underlying exception as the cause so its stack trace prints with this one.
		super( message, cause );
	}

}
