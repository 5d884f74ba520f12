package zaltevo.logger.unix;

import zaltevo.shared.SystemLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.MessageFormat;

/**
 * UNIXSyslog class.  Allows logging of messages via the syslog, on UNIX platforms.
 *
 *
 */
public class UNIXSyslog implements SystemLogger
{
   /**
    * Standard syslog UDP port.
    */
   private final int DEFAULT_PORT = 514;
   
   /**
    * LOG_DAEMON - Identifies the facility for which messages are logged to
    */
   public static final int LOG_DAEMON=3;
   
   private String m_LogName;
   private boolean m_LogToError;
   private int m_FacilityLevel;
   private InetAddress m_BoundAddress;
   private DatagramSocket m_Socket;
   
   /**
    * public UNIXSyslog() - Class constructor
    *
    * @param addr address of the syslog server
    * @param facilityLevel syslog facility
    * @param logName name prefixed to each message
    * @param logToError whether messages are also written to standard error
    */
   public UNIXSyslog( InetAddress addr, 
                      int facilityLevel, 
                      String logName, 
                      boolean logToError ) throws UNIXSyslogException
   {
      String errString = null;
      Object[] errArgs = new Object[2];
     
      // The address is checked before the socket is opened, so a null address leaves nothing open.
      if ( addr != null )
      {
         // Bind to the local server address thru the specified ethernet device
         m_BoundAddress = addr;
      }
      else
      {
         errString = Resource.getString( "NULL_INETADDRESS" );         
         throw new UNIXSyslogException( errString );
      }
      
      // set the facility level based on the argument provided
      m_FacilityLevel = facilityLevel;
      
      // allocate the UDP datagram socket
      try
      {
         // Bound to an ephemeral local port; m_BoundAddress is only the destination.
         m_Socket = new DatagramSocket();
      }
      catch ( SocketException se )
      {
         errArgs[0] = Resource.getString( "ERROR_UDP_SOCKET" );
         errArgs[1] = se.getMessage();            
         errString = MessageFormat.format( Resource.getString( "ERROR_MSG_FRAME" ), errArgs );
         throw new UNIXSyslogException( errString );
      }
      
      // A null or empty logName falls back to the constructing thread's name.
      if ( ( logName != null ) && ( !logName.isEmpty() ) )
      {
         m_LogName = logName;
      }
      else 
      {
         // If the logname is null, get the application thread name to be logged.
         m_LogName = Thread.currentThread().getName();
      }
      
      m_LogToError = logToError;
   }
   
   /* Logs a message to the syslog server
   * @param String text
   * @param int level
   */
  public synchronized void log( String text, int level )
  {
     int beginIndex = 0;
     boolean recursive = true;
     String errString;
     String newLine = Resource.getString( "MESSAGE_NEW_LINE" );
     Object[] errArgs = new Object[2];
     
     // break message into lines if newline characters are encountered
     while ( recursive == true )
     {
        int newLineIndex;
        String msgStr;

        // Look for a newline character
        newLineIndex = text.indexOf( newLine, beginIndex );
        if ( -1 != newLineIndex )
        {
            // Each line goes in its own datagram. With separator "\n", "a\nb\n\nc" sends a, b and
            // c; the empty segment is skipped.
            msgStr = text.substring( beginIndex, newLineIndex );
            // Begin next search after any newline characters
            beginIndex = newLineIndex + newLine.length();
        }
        else
        {
           msgStr = text.substring( beginIndex );
           recursive = false; 
        }

        if ( msgStr.length() > 0 )
        {
           try
           {
               logMsgToSyslog( m_BoundAddress, DEFAULT_PORT, m_FacilityLevel, level, msgStr );
           }
           catch ( UNIXSyslogException se )
           {
               errArgs[0] = m_LogName;
            
               // Log the error message to stdout
               errArgs[1] = se.getMessage();
               errString = MessageFormat.format( Resource.getString( "ERROR_MSG_FRAME" ), errArgs );
               System.out.println( errString );
            
               // Log the message which wasn't sent
               errArgs[1] = text;
               errString = MessageFormat.format( Resource.getString( "ERROR_MSG_FRAME" ), errArgs );
               System.out.println( errString );
               // Stops at the first failure, so later lines are not sent; the whole text is
               // printed instead.
               break;
           }
        }
     }
  }
  
  /**
   * Builds a UDP datagram packet and transmits it to the syslog server
   *
   * @param addr syslog server address
   * @param port syslog server port
   * @param facility syslog facility
   * @param level severity
   * @param inString message text
   */
  private void logMsgToSyslog( InetAddress addr, int port, int facility, int level, String inString ) throws UNIXSyslogException
  {
     String errString;
     Object[] errArgs = new Object[2];
     
     // determine the packet size and allocate the byte array sizing it to the combination of our 
     // facility level and severity, the logname, the message, and other associated identifiers
     int code = computeCode( facility, level );
     // Digit count of the code. For example, 27 needs 2 digits.
     int codeIndicatorLen = ( code > 99 ) ? 3 : ( code > 9 ) ? 2 : 1;
     
     // determine how large this packet needs to be
     byte[] packet = new byte[ ( 2 + 
                                 codeIndicatorLen + 
                                 m_LogName.getBytes().length +
                                 Resource.getString( "DATA_SEPARATOR" ).getBytes().length +
                                 inString.getBytes().length + 1 ) * 2];
  
     // put the message type and severity into beginning of packet
     int index = 0;
     packet[index++] = '<';
     // The priority is written as ASCII decimal, for example "<27>".
     byte bytes[] = String.valueOf( code ).getBytes();
     System.arraycopy( bytes, 0, packet, index, bytes.length );
     index += bytes.length;
     packet[index++] = '>';
     
     StringBuffer sb = new StringBuffer( m_LogName );
     sb.append( Resource.getString( "DATA_SEPARATOR" ) );
     sb.append( inString );
     
     bytes = sb.toString().getBytes();
     System.arraycopy( bytes, 0, packet, index, bytes.length );
     
     index += bytes.length;
     packet[index] = 0;
     
     // The length covers the bytes written plus the trailing NUL, not the whole array.
     DatagramPacket pkt = new DatagramPacket( packet, index + 1, addr, port );

     // if so configured, send the message to standard error too
     if ( true == m_LogToError )
     {
        errArgs[0] = m_LogName;
        errArgs[1] = inString;
    
        errString = MessageFormat.format( Resource.getString( "ERROR_MSG_FRAME" ), errArgs );
        // Echoed before sending, so it appears even if the send fails.
        System.err.println( errString );
     }
     
     // send the message to the currently designated syslog
     try
     {
        m_Socket.send( pkt );
     }
     catch ( IOException io )
     {
        errArgs[0] = Resource.getString( "QUOTE_SEPARATOR" );
        errArgs[1] = io.getMessage();            
        errString = MessageFormat.format( Resource.getString( "SOCKET_SEND_MSG_FRAME" ), errArgs );
        throw new UNIXSyslogException( errString );
     }
  }
  
  /**
   * Creates the value by masking the specified facility and severity
   * for eventual transmission via datagram packet.
   *
   * @param facility
   * @param severity   
   * @return int        
   */
  private int computeCode( int facility, int severity )
  {
     // Priority is facility times 8 plus severity; severity must be 0-7 or it spills into the
     // facility bits. For example, facility 3 with severity 3 gives 27.
     return ( facility << 3 ) | severity;
  }
  
  /**
	* Closes the datagram socket
	**/
  public void closeSyslog()
  {
     if ( m_Socket != null )
     {
        // After closing, log() fails each send and reports it to standard output.
        m_Socket.close();
     }
  }
}

// end of class UNIXSyslog
