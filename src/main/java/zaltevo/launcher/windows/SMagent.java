package zaltevo.launcher.windows;

import zaltevo.logger.windows.EventLogOutputStream;
import zaltevo.logger.windows.WindowsEventLogger;
import zaltevo.versioned.agent.AgentServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Starts and stops the SMagent as a windows service
 *
 */
public class SMagent
{
	private AgentServer m_AgentServer = null;
	private Thread m_AgentServerThread = null;

    /**
     * Static and replaced on every construction; shutdownAgent and getEventListenerPortNumber log
     * through it.
     */
    private static WindowsEventLogger m_NTServiceLogger;
	
	private static SMagent m_Agent;

	private int m_ArgumentIndex = 0;
	private int m_ScanInterval;
	private String [] m_ModifiedArgs = null;
	private boolean m_UseStartParametersOnly = false;

	/**
	 * SMagent Constructor
	 * 
	 * @param args
	 *          array of argument strings
	 */
	public SMagent( String[] args )
	{
        // create a logger for our service, to put events in the NT Event Log
        m_NTServiceLogger = new WindowsEventLogger();

        // Set before the AgentServer is built so its messages reach the event log.
        AgentServer.setLogger( m_NTServiceLogger );

        // With no arguments m_ModifiedArgs stays null unless the HCA branch below fills it.
        if ( args.length != 0 )
        {
           m_ModifiedArgs = new String[args.length];

           for ( int ctr = 0; ctr < args.length; ctr++ )
           {
              // m_ArgumentIndex starts at 0 and rises with ctr, so it indexes the same element as
              // ctr.
              if ( ( args[m_ArgumentIndex].equals( DASH_C_ARG ) ) ||
                  ( args[m_ArgumentIndex].equals( DASH_CT_ARG ) ) ||
                  ( args[m_ArgumentIndex].equals( PLUS_C_ARG ) ) || 
                  ( args[m_ArgumentIndex].equals( PLUS_CT_ARG ) ) )
              {
                 // Any of -c, -ct, +c or +ct means the arguments are used as given and the HCA
                 // parameter file is ignored.
                 m_UseStartParametersOnly = true;
              }

              m_ModifiedArgs[ctr] = args[ctr];

              m_ArgumentIndex++;
           }
        }

		// If we do not have a preference for using the Arguments passed to the service executable,
		// use the HCA_ENABLED value from the parameter file.
		if ( ! m_UseStartParametersOnly )
		{
			// A missing file or key yields "", which is neither "true" nor "false" and so takes
			// the bogus-argument branch.
			if ( HCAResource.getString ( "HCA_ENABLED" ).equalsIgnoreCase ( "true" ) )
			// If HCA is Enabled then add the scan interval and host type
			{
                //use ArrayList, because of the many appends
                ArrayList modifiedArray = new ArrayList( args.length + 8 );
                for ( int i = 0; i < args.length; i++ )
				{
					modifiedArray.add( args[i] );
				}
                // For example, args ["a"] with interval 60 become ["a", "-c", "-s", "60", "-ht",
                // hostType].
                modifiedArray.add( DASH_C_ARG );
                modifiedArray.add( DASH_S_ARG );
				try
				{
					m_ScanInterval = Integer.parseInt( HCAResource.getString( "HCA_SCAN_INTERVAL" ) );
				}
		        catch ( NumberFormatException e )
		        {
		        	// A missing or non-numeric interval is passed on as "0".
		        	m_ScanInterval = 0;
		        }
		        modifiedArray.add( Integer.toString( m_ScanInterval ) );
                modifiedArray.add( DASH_HT_ARG );
				// A missing host type still appends "" after -ht.
				m_HostType = HCAResource.getString( "HCA_HOST_TYPE" );
				modifiedArray.add( m_HostType );
                m_ModifiedArgs = new String[ modifiedArray.size() ];
                modifiedArray.toArray( m_ModifiedArgs );
			}
			else if ( ! HCAResource.getString ( "HCA_ENABLED" ).equalsIgnoreCase ( "false" ) )
			{
				// Replaces every passed argument with only "-x".
				m_ModifiedArgs = new String[1];
				m_ModifiedArgs[0] = BOGUS_ARG; // Bogus parameter for an unrecognized HCA_ENABLED value
			}
		}
			
        // When HCA_ENABLED is "false", this is the plain copy of args.
        m_AgentServer = new AgentServer( m_ModifiedArgs );
	
		// Start the agent only if a UTM LUN was found or waiting for UTM devices is required
	    if ( m_AgentServer.isUTMLunFound() || 
	         m_AgentServer.isWaitForUTMDevicesRequired() )
	    {
	      // AgentServer is runnable, start a new thread
	      m_AgentServerThread = new Thread( m_AgentServer );
	      // If neither condition holds no thread starts, so shutdown does nothing and the port
	      // reads as 0.
	      m_AgentServerThread.start(); 
	    }
	} // SMagent()

	public static void main( String[] args )
	{
		// Redirected first so that anything printed during startup lands in the event log.
		System.setOut( new PrintStream( new EventLogOutputStream( WindowsEventLogger.LOG_INFO ) ) );
		System.setErr( new PrintStream( new EventLogOutputStream( WindowsEventLogger.LOG_ERR ) ) );

		try
		{
			m_Agent = new SMagent( args );
		} catch ( Exception e )
		{
			// On failure m_Agent stays null: shutdown does nothing and getPortNumber returns -1.
			e.printStackTrace( System.out );
			System.out.flush();
		}
	}

	/**
	 * shutdown - stops the agent, if one was created.
	 *  
	 */
	public static void shutdown()
	{
		if ( null != m_Agent )
		{
			m_Agent.shutdownAgent();
		}
	}

	/**
     * shutdownAgent - stops the AgentServer thread, if it is running.
	 *  
	 */
    private void shutdownAgent()
    {
        Socket socket = null;
        InetAddress addr = null;
        try
        {    	
            if (( null != m_AgentServerThread ) && m_AgentServerThread.isAlive() )
            {
                try
                {
                    // Set before connecting so the server loop sees it as soon as accept()
                    // returns.
                    AgentServer.m_STOP = true;
                    // open a connection to an AgentServer port to cause the blocking
                    // accept() to return, resulting in the server loop exiting & the
                    // Agent termination.
                    addr = InetAddress.getByName( "127.0.0.1" );
                    // The port is fixed here and not read from the agent.
                    socket = new Socket( addr, 2463 );
                    
                }
                catch( IOException ioe )
                {
                    m_NTServiceLogger.log( ioe.toString(), WindowsEventLogger.LOG_ERR );
                }           		
            
                // The wait happens even if the connection failed.
                Thread.sleep( 2000L ); //allow time for AgentServer to stop thread, give up the port    			
            }
        }
        catch ( Exception e )
        {
            m_NTServiceLogger.log( e.toString(), WindowsEventLogger.LOG_ERR );
        }
        // References are cleared whether or not the stop succeeded.
        m_AgentServerThread = null;
        m_AgentServer = null;

        try
        {
            if ( null != socket )
            {
                // Closed only after the two-second wait, giving the server time to accept the
                // connection.
                socket.close();   //make sure the socket connection is terminated
            }
        }	
        catch( IOException ioe )
        {
            m_NTServiceLogger.log( ioe.toString(), WindowsEventLogger.LOG_ERR );
        }           
    }

	/**
	 * getPortNumber returns the port number, or -1 if no agent exists.
	 * 
	 *  
	 */
	public static int getPortNumber()
	{
		if ( null != m_Agent )
		{
			return m_Agent.getEventListenerPortNumber();
		} else
		{
			// -1 means no agent object; 0 from getEventListenerPortNumber means the thread is not
			// running.
			return -1;
		}
	}

	/**
	 * getEventListenerPortNumber returns port number on which the agent listens for events
	 * 
	 */
	private int getEventListenerPortNumber()
	{
		int portNumber = 0;

		try
		{
			if ( ( null != m_AgentServerThread ) && m_AgentServerThread.isAlive() )
			{
				portNumber = AgentServer.m_DeviceListenerPortNumber;
			}
		} catch ( Exception e )
		{
            m_NTServiceLogger.log( e.toString(), WindowsEventLogger.LOG_ERR );
		}

		return portNumber;
	}
	
    private static final String DASH_C_ARG = "-c";
    private static final String PLUS_C_ARG = "+c";
    private static final String DASH_CT_ARG = "-ct";
    private static final String PLUS_CT_ARG = "+ct";
	private static final String DASH_S_ARG = "-s";
	private static final String BOGUS_ARG  = "-x"; // Arbitrary bogus argument
	private static final String DASH_HT_ARG = "-ht";
	private static final String DASH_R_ARG = "-r";
	private static final String DASH_P_ARG = "-p";
	
	private String m_HostType = "";

}
