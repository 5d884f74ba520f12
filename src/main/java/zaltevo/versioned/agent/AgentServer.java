/*
 * Parses the command line into trace, I/O-size, host-context-agent, device-event-port and
 * host-type settings. It then asks each UTM device for its controllers with a DISCOVER_CONTROLLERS
 * RPC and merges the answers into one DiscoveryResponse plus a controller-to-device table. run()
 * opens a server socket and gives each accepted client to its own SYMbolAgent thread. Static
 * buffers hold stdout, stderr and syslog text until outputAllMessages prints it.
 * UpdateAgentServerConfig applies device add, remove and re-enumerate events to the device map,
 * the table and the response, and notifies the registered UTMDeviceListeners; the constructor must
 * finish discovery before main decides whether to call run.
 */
package zaltevo.versioned.agent;

import zaltevo.shared.SystemLogger;
import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRvoid;
import zaltevo.versioned.symbol.AccessibleController;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.ProcedureTimeout;
import zaltevo.versioned.symbol.SYMbolAPIConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
*
* The AgentServer initializes connections from clients and starts a SYMbol Agent 
* to service the connection request. 
*/
public class AgentServer implements Runnable, AEInterface 
{
	/**
	 * Read only after accept() returns, so setting it ends the loop in run at the next incoming
	 * connection, not at once.
	 */
	public static boolean m_STOP = false;	// used for stopping the service
	/**
	 * Cleared by the constructor when discovery finds no controllers and -r was given.
	 * UpdateAgentServerConfig sets it again when a UTM device is added or re-enumerated and clears
	 * it when the device map becomes empty.
	 */
	public static boolean m_Controllers = true;	// Is at least one UTM LUN found on the server?

	/**
	 * Stream selectors for appendMessage and displayMessage; both methods treat any other value as
	 * STDOUT.
	 */
	public static final int STDOUT = 0;
	public static final int STDERR = 1;
	public static final int SYSLOG = 2;
	
    // UTM LUN read/write in max bytes (128K or 32K), passed as command line argument -io=(32K|32k), otherwise uses default value.
	public static int m_UtmMaxBytesToRead = 131072;
	
    /**
     * Shared trace instance; the constructor turns on its components from the parsed options.
     */
    private static Trace m_Trace = Trace.getTrace();
    /**
     * Stays null until setLogger is called; while null, STDERR text reaches only System.err and
     * SYSLOG text is dropped.
     */
    private static SystemLogger m_SystemLogger = null;
	
    /**
     * Created by buildDiscoveryResponse; later events only swap its controller array through
     * addDiscoveryResponse and removeDiscoveryResponse, so the object handed out by
     * getDiscoveryResponse stays the same.
     */
    private DiscoveryResponse m_DiscoveryResponse = null;
    /**
     * One entry per device whose discovery returned a controller, pairing that first controller's
     * ref and SaId with the device descriptor; two devices that reach one controller give two
     * entries.
     */
    private Vector<ControllerDeviceMap> m_Map = null;
    /**
     * The same instance is passed to every SYMbolAgent built in run and supplies the
     * DISCOVER_CONTROLLERS timeout for the RPC clients.
     */
    private ProcedureTimeout m_ProcedureTimeout = new ProcedureTimeout();
    
    /**
     * Set by -r; lets the agent start with zero controllers and wait for devices to arrive as
     * events.
     */
    private boolean m_WaitForUTMDevices = false;
    
    /**
     * The buffers grow in appendMessage and are emptied by outputAllMessages; every message in
     * them ends with four spaces and a newline.
     */
    private static String m_STDOutMessage = "";		// buffer for stdout
    private static String m_STDErrMessage = "";	// buffer for stderr
    private static String m_SYSLogMessage = "";    	// buffer for syslog
    
    /**
     * Default listening port. setupAggregationEngine sets it to 0, which makes the ServerSocket
     * pick a free port that getAssignedPort then reads back.
     */
    private int m_Port = 2463;
    /**
     * When true, run does not start a DiscoveryServer.
     */
    private boolean m_SMAggregationEngine = false;
    /**
     * Opened once in run; getAssignedPort reads its local port.
     */
    private ServerSocket m_ServerSocket		= null;
	
	// Host Context Agent tunables
    private static int HCA_SLEEP_INTERVAL_MIN = 1; 		// 1 minute is the lowest selectable
    /**
     * An -s value outside 1..1440 inclusive ends the process with AGENT_EXIT_STATUS.
     */
    private static int HCA_SLEEP_INTERVAL_MAX = 1440; 	// 1440 minutes = 24 hours
    /**
     * Handed to HostContextAgent. It changes only with -s, and the constructor rejects -s unless
     * -c or -ct is also given.
     */
    private int m_HCASleepInterval = 30; 	// 30 minutes is the default
    private static String HCA_THREAD_NAME = "Host Context Agent";

	// Constants relating to UTMDeviceListener
	public static final int DEVICE_ADD_EVENT = 1;
	/**
	 * These values choose the branch in UpdateAgentServerConfig. Listeners only ever receive 1 or
	 * 2, because the value 4 is turned into per-device add and remove notifications.
	 */
	public static final int DEVICE_REMOVE_EVENT = 2;
	public static final int DEVICE_REENUMERATE_UPDATE=4;
    /**
     * Exit status used for every fatal start-up error in this class.
     */
    private static int AGENT_EXIT_STATUS = -2;
    
    public static int m_DeviceListenerPortNumber = 0;
    /**
     * Set from the value that follows -p; a missing or non-integer value ends the process. No
     * range check is made here.
     */
    public int m_devEvntPort = 0;
    /**
     * Set from the value that follows -ht and returned by getCmdLineHostType.
     */
    public static String m_hostType = "";
    
	/**
	 * Keyed by device name. UTMDevice.getAllUTMDevices fills it at start-up, the same map object
	 * goes to HostContextAgent, and UpdateAgentServerConfig adds and removes entries later.
	 */
	private static Hashtable<String, UTMDeviceDescriptor> m_UTMDeviceDescriptorMap = null;		
	/**
	 * Listeners that notifyDeviceEvent calls on each device change.
	 */
	private static Vector<UTMDeviceListener> m_UTMDeviceListeners = null;
	    
    static {
    	// Created in the static initializer so listeners can register before any AgentServer is
    	// constructed.
    	m_UTMDeviceListeners = new Vector<UTMDeviceListener>();
    }
    
	/**
	* main() calls run() if controller found else exits the AgentServer
	*/
	public static void main(String[] args) {

    	// The constructor does all option parsing and discovery, and it may call System.exit
    	// itself.
    	AgentServer server = new AgentServer(args);
    	
    	// run blocks in its accept loop, so main returns only after m_STOP breaks that loop.
    	if(m_Controllers || server.isWaitForUTMDevicesRequired()) {    	
    		server.run();
    	}
    	else {
    		System.exit(AGENT_EXIT_STATUS);
    	}
    }
    
    /** Method to set the interface to report Events
     * 
     * @param _logger
     */
    public static void setLogger(SystemLogger _logger) {
    	// Must be set before outputAllMessages runs if stderr and syslog text is to reach the
    	// logger.
    	m_SystemLogger = _logger;
    }
        
	/**
	* @param args setup values
	*/
	public AgentServer(String[] args) {

		// Any argument that starts with neither '-' nor a known '+' option becomes the trace file
		// name; when there are several, the last one wins.
		String traceFile = "";
		// Becomes 1 on -c or -ct; the Host Context Agent is started only then.
		int hcaCount = 0;
    	// A set, so overlapping options count once: "-t -d" gives two components, not three.
    	HashSet<Integer> traceSet = new HashSet<Integer>();
    	// Marks that -s was given, so it can be rejected below when neither -c nor -ct was given.
    	int sleepCount = 0;

		if (args != null) {
		    for (int i = 0; i < args.length; i++) {
		    	// Every option accepts either a '-' or a '+' prefix. An unknown '-' option aborts,
		    	// while an unknown '+' word falls through to the trace file branch.
		    	if (args[i].equals("-t") || args[i].equals("+t"))
		    		traceSet.add(Trace.TRACE_PRINT_ERROR);
		    	else if (args[i].equals("-d") || args[i].equals("+d")) { //Add both discovery and device management traces
		    		traceSet.add(Trace.TRACE_PRINT_ERROR);
		    		traceSet.add(Trace.TRACE_PRINT_DEBUG);
		    	}
		    	else if (args[i].equals("-f") || args[i].equals("+f")) { //Same traces as -d plus one more component
		    		traceSet.add(Trace.TRACE_PRINT_ERROR);
		    		traceSet.add(Trace.TRACE_PRINT_DEBUG);
		    		// -f turns on component 49 as well as the two components that -d turns on.
		    		traceSet.add(49);
		    	}
		    	else if (args[i].equals("-io=32k") || args[i].equals("-io=32K"))
		    		m_UtmMaxBytesToRead = 32768;
		    	else if (args[i].equals("-ct") || args[i].equals("+ct")) {	//Add HCA trace and start the HCA
		    		// Component 57 is the one that the HCA start-up message below is traced to.
		    		traceSet.add(57);
		    		hcaCount = 1;
		    	}
		    	else if (args[i].equals("-c") || args[i].equals("+c")) {
		    		hcaCount = 1;
		    	}
		    	else if (args[i].equals("-s") || args[i].equals("+s")) {		// HCA sleep interval in minutes
		    		// The option needs a following value. Advancing i here keeps that value from
		    		// being parsed again as an option.
		    		if (i < (args.length - 1)) {
		    			i++;
		    			try {
		    				sleepCount = 1;
		    				// "-c -s 60" gives 60 minutes. For "-s abc", Integer.valueOf throws,
		    				// and the catch prints a syntax error and exits.
		    				m_HCASleepInterval = Integer.valueOf(args[i]).intValue();
		    			} catch (Exception cle) {
		    				appendMessage(STDERR, AgentResource.getString("COMMAND_LINE_SYNTAX_ERROR"));
		    				outputAllMessages();
		    				System.exit(AGENT_EXIT_STATUS);
		    			}
		    			// The range check runs only after the value has parsed, so "-c -s 0" ends
		    			// the process with the range error rather than the syntax error.
		    			if ( (m_HCASleepInterval < HCA_SLEEP_INTERVAL_MIN) || (m_HCASleepInterval > HCA_SLEEP_INTERVAL_MAX) ) {
		    				appendMessage(STDERR, AgentResource.getString("COMMAND_LINE_RANGE_ERROR"));
		    				outputAllMessages();
		    				System.exit(AGENT_EXIT_STATUS); 												// range of error so kill the server.
		    			}
		    		} else {
		    			appendMessage(STDERR, AgentResource.getString("COMMAND_LINE_SYNTAX_ERROR"));
		    			outputAllMessages();
		    			System.exit(AGENT_EXIT_STATUS);
		    		}
				} //-s || +s
		    	else if (args[i].equals("-p") || args[i].equals("+p")) {
					if (i < (args.length - 1)) {
						i++;
						try {
							// Integer.valueOf rejects non-numeric text, which ends the process in
							// the catch below.
							m_devEvntPort = Integer.valueOf(args[i]).intValue();
						} catch (Exception cle) {
							appendMessage(STDERR,AgentResource.getString("COMMAND_LINE_PORT_ERROR"));
							outputAllMessages();
							System.exit(AGENT_EXIT_STATUS);
						}
					} else {
						appendMessage(STDERR, AgentResource.getString("COMMAND_LINE_PORT_ERROR"));
						outputAllMessages();
						System.exit(AGENT_EXIT_STATUS);
					}
				} else if (args[i].equals("-ht") || args[i].equals("+ht")) {
					if (i < (args.length - 1)) {
						i++;
						try {
							// Rejecting a value that starts with '-' or '+' stops "-ht -r" from
							// taking the next option as the host type.
							if(args[i].startsWith("-") || args[i].startsWith("+"))
								throw new Exception();
							m_hostType = args[i];
						} catch (Exception cle) {
							appendMessage(STDERR,AgentResource.getString("COMMAND_LINE_HOST_TYPE_ERROR"));
							outputAllMessages();
							System.exit(AGENT_EXIT_STATUS);
						}
					} else {
						appendMessage(STDERR, AgentResource.getString("COMMAND_LINE_HOST_TYPE_ERROR"));
						outputAllMessages();
						System.exit(AGENT_EXIT_STATUS);
					}
				} else if (args[i].equals("-r") || args[i].equals("+r") ) {
					//if UTM luns are not found at startup,then AgentServer is in wait state until utm luns are found because of hotplugging
					m_WaitForUTMDevices = true;
				} else if (args[i].startsWith("-")) {
					// Aborts on an unrecognised '-' option; messages buffered so far are printed
					// before the exit.
					appendMessage(STDERR, AgentResource.getString("COMMAND_LINE_SYNTAX_ERROR"));
		            outputAllMessages();
					System.exit(AGENT_EXIT_STATUS);
		    	} else {
		    		// For example "-d agent.log" enables the debug components and names agent.log
		    		// as the trace file.
		    		traceFile = args[i];
		    	}
			}
		    
	    	// A sleep interval means nothing without a Host Context Agent, so -s alone is a syntax
	    	// error.
	    	if ((sleepCount == 1) && (hcaCount == 0) ) {
	    		appendMessage(STDERR, AgentResource.getString("COMMAND_LINE_SYNTAX_ERROR"));
    			outputAllMessages();
    			System.exit(AGENT_EXIT_STATUS);
	    	}
		    
			// The set is copied into an int array because enableComponents takes one; the
			// component order follows the HashSet's iteration order.
			if (traceSet.size() != 0) {
				int a[] = new int[traceSet.size()];
			    int j = 0;
			    for (Iterator<Integer> iterator = traceSet.iterator(); iterator.hasNext(); j++) {
			    	a[j] = iterator.next().intValue();
			    }
				try {
					// Failing to open the trace file is fatal; buffered messages are printed
					// before the stack trace and the exit.
					m_Trace.enableComponents(a, traceFile);
				} catch (IOException ioe) {
					outputAllMessages();
		            ioe.printStackTrace();
		            System.exit(AGENT_EXIT_STATUS);
				}
			} else if (traceFile != "") {
				// A trace file name alone does not enable tracing
				appendMessage(STDERR, AgentResource.getString("WARNING_TRACE_NOT_ENABLED"));
			}
		}

		// The banner lines stay in the buffer until a later outputAllMessages, so on an early
		// fatal exit they are printed together with the error.
		appendMessage(STDOUT, AgentResource.getString("VERSION") + VersionStamp.getVersion());
		appendMessage(STDOUT, AgentResource.getString("BUILT") + VersionStamp.getBuildTime());
		appendMessage(STDOUT, AgentResource.getString("COPYRIGHT"));

		// Must run before the controller count check below, and it also fills
		// m_UTMDeviceDescriptorMap, which the Host Context Agent receives.
		buildDiscoveryResponse();
		
		// Zero controllers is fatal unless -r was given; with -r the agent keeps starting and
		// records the state in m_Controllers.
		if(m_DiscoveryResponse.getControllers().length == 0) {
			if(!m_WaitForUTMDevices) {    			
				appendMessage(STDERR, AgentResource.getString("NO_CONTROLLERS_FOUND"));
				outputAllMessages();
				System.exit(AGENT_EXIT_STATUS);
			} else {
				appendMessage(STDERR,"NO CONTROLLERS FOUND.");
				m_Controllers = false;
			}
		}
		
		// The Host Context Agent is started before the device event threads, using the device map
		// that discovery just built.
		if (hcaCount == 1) {
			// If no controllers discovered, do NOT start HCA
			if ( m_Controllers || m_WaitForUTMDevices ) {
					startHostContextAgent();
			}
			else {
				appendMessage(STDERR,  AgentResource.getString("HCA_NO_CONTROLLERS_FOUND_MESSAGE"));
				Trace.println(57, "Host Context Agent did NOT start because 0 controllers were found");
			}
		}

		// Without controllers and without -r, no device-event threads are started.
		if((m_Controllers || m_WaitForUTMDevices) != true)
			return;
		// Start the listener here for further changes.
		DeviceEventListener devEvntListener = new DeviceEventListener(this);
		DeviceEventQueueListener devQueueListener = new DeviceEventQueueListener(this);
		Thread devEvntListenerThread = new Thread(devEvntListener, "DeviceEventListener");
		Thread devQueueListenerThread = new Thread(devQueueListener, "DeviceEventQueueListener");

		try{
			// Daemon threads do not keep the JVM alive on their own. If setDaemon throws
			// SecurityException, the thread stays non-daemon and start-up carries on.
			devEvntListenerThread.setDaemon(true);
		}
		catch (SecurityException se) {
		}

		try{
			devQueueListenerThread.setDaemon(true);
		}
		catch (SecurityException se) {
		}

		devEvntListenerThread.start();
		devQueueListenerThread.start();
		// Prints the banner, any discovery errors and the HCA message collected during
		// construction.
		outputAllMessages();
	}
	
	/**
	 * Append the input message to the designated output stream's buffer
	 * 
	 * @param stream			destination of message (stdout, stderr, syslog)
	 * @param message			informational, warning, or error message
	 */
	public synchronized static void appendMessage(int stream, String message) {
		
		// Don't even display an empty line!
		if (message.length() == 0)
			return;
		
		// Empty messages were dropped above, so no blank lines appear; a null message throws on
		// length(). The method is synchronized on the class, as outputAllMessages is, so a message
		// cannot be appended between a buffer's print and its reset.
		switch(stream) {
			case STDOUT:
				m_STDOutMessage += message + "    \n";
				break;
			case STDERR:
				m_STDErrMessage += message + "    \n";
				break;
			case SYSLOG:
				m_SYSLogMessage += message + "    \n";
				break;
			default:
				m_STDOutMessage += message + "    \n";
		}
	}

	/**
	 * Display message to the designated output stream
	 * 
	 * @param stream			destination of message (stdout, stderr, syslog)
	 * @param message			informational, warning, or error message
	 */
	public static void displayMessage(int stream, String message) {
		
		// STDERR text goes to the logger at level 3 and to System.err; SYSLOG text goes only to
		// the logger; STDOUT and any unknown stream go to System.out.
		switch(stream) {
			case STDOUT:
				System.out.println(message);
				System.out.flush();
				break;
			case STDERR:
				if(m_SystemLogger != null)
					m_SystemLogger.log(message, 3);
				System.err.println(message);
				System.err.flush();
				break;
			case SYSLOG:
				if(m_SystemLogger != null)
					m_SystemLogger.log(message, 3);
				break;
			default:
				System.out.println(message);
				System.out.flush();
		}
	}
	
	/**
	 * Routine to output all the buffers to their corresponding streams 
	 */
	public synchronized static void outputAllMessages(){
		
		// The buffers are printed in order stdout, stderr, syslog, and each is reset right after
		// printing so that a later call does not print it again.
		if (m_STDOutMessage.length() > 0) {			
			displayMessage(STDOUT, m_STDOutMessage);
			m_STDOutMessage = "";
		}
		
		if (m_STDErrMessage.length() > 0) {
			displayMessage(STDERR, m_STDErrMessage);
			m_STDErrMessage = "";
		}
		
		if (m_SYSLogMessage.length() > 0) {
			displayMessage(SYSLOG, m_SYSLogMessage);
			m_SYSLogMessage = "";
		}
	}
	
	/**
	* Initialize the list by building the discovery response for all UTM devices.
	*/
	private void buildDiscoveryResponse() {
		// One scratch object receives every device's RPC reply in turn; the controllers are read
		// from it right after each call.
		DiscoveryResponse discoveryResponse = new DiscoveryResponse();

		try {
			// An IOException here is fatal, but a null result only means no devices and is
			// replaced with an empty map.
			m_UTMDeviceDescriptorMap = UTMDevice.getAllUTMDevices(); // Do your lookup to build the Map here
		}
		catch (IOException e) {
			Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, e);
			appendMessage(STDERR, AgentResource.getString("IOEXCEPTION_FROM_GETALLDEVICES") + e.getMessage());
			outputAllMessages();
			System.exit(AGENT_EXIT_STATUS);
		}

		if(null == m_UTMDeviceDescriptorMap) {
			Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer: No devices found!");
			m_UTMDeviceDescriptorMap = new Hashtable<String, UTMDeviceDescriptor>();
		}
		
		Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer: There are " + m_UTMDeviceDescriptorMap.size() + " UTM device(s)");

		Vector<AccessibleController> accessibleControllers = new Vector<AccessibleController>();
		m_Map = new Vector<ControllerDeviceMap>();
		
		for(Map.Entry<String, UTMDeviceDescriptor> entry : m_UTMDeviceDescriptorMap.entrySet()){
			RPCClientUTM rpcClientUTM = null;
			try {
				// One RPC client per device, built with the same program and version numbers that
				// addDiscoveryResponse uses.
				rpcClientUTM = new RPCClientUTM(entry.getValue(), 1398361410, 1);
				rpcClientUTM.setTimeout(m_ProcedureTimeout.getProcTimeout(SYMbolAPIConstants.DISCOVER_CONTROLLERS));
				// A failure on one device is logged and that device is skipped, so the loop still
				// queries the rest.
				rpcClientUTM.call(SYMbolAPIConstants.DISCOVER_CONTROLLERS, new XDRvoid(), discoveryResponse);
			} catch (IOException e) {
				if (rpcClientUTM != null) {
					rpcClientUTM.close();
				}
				Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, e);
			
				appendMessage(STDERR, AgentResource.getString("IOEXCEPTION_ON_RPCCLIENTUTM") + entry.getKey() + ", " + e.getMessage());
				continue;
			} catch (RPCError e) {
				if (rpcClientUTM != null) {
					rpcClientUTM.close();
				}
				Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, e);
				
				appendMessage(STDERR, AgentResource.getString("RPCERROR_ON_RPCCLIENTUTM") + entry.getKey() + ", " + e.getMessage());
				continue;
			}
		
			// The client is closed on the success path too; the catch blocks above close it before
			// skipping.
			rpcClientUTM.close();
		
			AccessibleController[] controllers = discoveryResponse.getControllers();

			// Only the first controller of each reply is kept. addController drops it if another
			// device already reported it, but m_Map still gets an entry for this device.
			if(controllers != null && controllers.length != 0){
				addController(accessibleControllers, controllers[0]);
				m_Map.addElement(new ControllerDeviceMap(controllers[0].getThisController(), controllers[0].getSaId(), entry.getValue()));
			}
			else{
				Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer: discoveryResponse.getControllers() for UTM device " + entry.getKey() + " returned no controllers");
				appendMessage(STDERR, AgentResource.getString("NO_CONTROLLERS_FOUND_FOR_UTMDEVICE") + entry.getKey());
			}
		}
		
		Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer: There are " + accessibleControllers.size() + " accessibleController objects");

		AccessibleController[] controllersList = new AccessibleController[accessibleControllers.size()];
		
		accessibleControllers.copyInto(controllersList);

		byte[] agentId;

		try {
		    agentId = InetAddress.getLocalHost().getAddress();
		}
		catch (Exception e) {
		    agentId = new byte[4];
		    agentId[0] = 127;
		    agentId[1] = 0;
		    agentId[2] = 0;
		    agentId[3] = 1;
		}

		// A fresh object replaces the scratch one, so only the merged, de-duplicated controllers
		// are published.
		m_DiscoveryResponse = new DiscoveryResponse();
		m_DiscoveryResponse.setResponseFromAgent(true);
		m_DiscoveryResponse.setControllers(controllersList);
		m_DiscoveryResponse.setAgentId(agentId);
	}
	
	/**
	* Server listens on a ServerSocket and spawns threads to handle requests.
	*/
	public void run() {

		Socket socket = null;
		
		appendMessage(STDOUT,  AgentResource.getString("RUNNING"));
		
		try {
			// A bind failure here is fatal. With the default 2463 that port is used; with 0 the OS
			// chooses one.
			m_ServerSocket = new ServerSocket(m_Port);
			// Returns m_Port at once when it is already set; it polls only when the port is 0 or
			// -1.
			m_Port = getAssignedPort();
			Trace.println( Trace.TRACE_PRINT_ERROR, "Assigned port number is " + m_Port );
		} catch (IOException ioe) {
			Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, ioe);
			appendMessage(STDERR, AgentResource.getString("UNABLE_TO_REGISTER_SYMBOL_PORT"));
			outputAllMessages();
			System.exit(AGENT_EXIT_STATUS);
		}

		// If we're not running as an SCSI Ethernet Aggregation Engine, then we need to
		// start a DiscoveryServer on this server.
		if (!m_SMAggregationEngine) {
			try {
				// Failures to start the DiscoveryServer are only logged; the agent still serves
				// clients.
				new DiscoveryServer();
			} catch (IOException ioe) {
				// just log it (appendMessage) but don't squawk
				appendMessage(STDERR, AgentResource.getString("IOEXCEPTION_FROM_DISCOVERYSERVER"));
				Trace.println(Trace.TRACE_PRINT_ERROR, "IOException in DiscoveryServer");
			} catch (RPCError re) {
				// just log it (appendMessage) but don't squawk
				appendMessage(STDERR, AgentResource.getString("RPCERROR_FROM_DISCOVERYSERVER"));
				Trace.println(Trace.TRACE_PRINT_ERROR, "RPCError in DiscoveryServer");
			}
		}
		outputAllMessages();
		while (true) {
			try {

				// Accept requests from clients
				Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer waiting for client to connect");
				// Blocks until a client connects.
				socket = m_ServerSocket.accept();
				Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer accepted connection from " + socket.getInetAddress() );

				// The stop flag is tested only after a connection arrives, and that connection is
				// not handed to an agent.
				if (m_STOP == true) {
					Trace.println(Trace.TRACE_PRINT_ERROR, "Service STOPPED by launcher." );
					break;
				}

				// Spawn a thread to get ready to service next connection
				SYMbolAgent ma = new SYMbolAgent( socket, this, m_ProcedureTimeout);
				Thread maThread = new Thread( ma);
				String maString = maThread.getName();
				try{
					// A default thread name such as "Thread-7" gives the suffix "-7", so this
					// thread is named "SYMbolAgent-7". A SecurityException leaves the default
					// name.
					maThread.setName( "SYMbolAgent"+maString.substring(maString.lastIndexOf("-")));
				}
				catch (SecurityException se) {
				}
				maThread.start();
				
			} catch (Exception e) {
				if (socket != null) {
					appendMessage( STDOUT, AgentResource.getString("CAUGHT_EXCEPTION") + e.getMessage() + AgentResource.getString("CLIENT") + socket.getInetAddress());
					outputAllMessages();
				} else {
	    		    appendMessage( STDOUT, AgentResource.getString("CAUGHT_EXCEPTION") + e.getMessage());
	    		    outputAllMessages();
				}
			}
		}
	}
	
	/**
	* Get the DiscoveryResponse singleton for this JVM.
	*
	* @return		discoveryResponse
	*/
	public DiscoveryResponse getDiscoveryResponse() {

		// Returns the shared object itself, so callers see the controller array that later device
		// events put in place.
		return m_DiscoveryResponse;
	}

	/**
	* get UTMDeviceDescriptor  for a Controller
	* Called By: SYMbolAgent
	* @param cd Controller descriptor
	* Returns : Array of UTMDeviceDescriptor that points to the controller 
	*/
	public UTMDeviceDescriptor[] getUTMDeviceDescriptors(ControllerDescriptor cd) {
		  
		Vector<UTMDeviceDescriptor> utmDeviceDescriptorList = new Vector<UTMDeviceDescriptor>();
		byte[] controllerRefToken;
		byte[] subordAgentIdWorldWideName;
		
		// Entries are matched on the byte contents of the ref token and WWN with Arrays.equals,
		// not on object identity.
		controllerRefToken = cd.getControllerRef().getRefToken();
		
		subordAgentIdWorldWideName = cd.getSaId().getWorldWideName();
		
		Enumeration<ControllerDeviceMap> en = m_Map.elements();
		
		while(en.hasMoreElements()){
			ControllerDeviceMap mapEntry = en.nextElement();
			// Several devices can map to one controller, so the result may hold several
			// descriptors; it is empty when nothing matches.
			if(Arrays.equals(mapEntry.getControllerRef().getRefToken(), controllerRefToken) && Arrays.equals(mapEntry.getSaId().getWorldWideName(), subordAgentIdWorldWideName)){
				utmDeviceDescriptorList.addElement(mapEntry.getUTMDeviceDescriptor());
			}
		}	
		   
		int arraySize = utmDeviceDescriptorList.size();
		UTMDeviceDescriptor[] utmDeviceDescriptorArray = new UTMDeviceDescriptor[arraySize];
		utmDeviceDescriptorList.copyInto(utmDeviceDescriptorArray);
		Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer: Found " + utmDeviceDescriptorArray.length + " UTMDeviceDescriptor(s) for specified controller");
		 
		return utmDeviceDescriptorArray;
	}
	   
	/**
	* add AccessibleController to list if the controller does 
	* not already exist. Compare the WWN and the ManagementControllerRef.
	*
	*/

	private void addController(Vector<AccessibleController> accessibleControllers, AccessibleController ac){
		
		// Check if this AccessibleController already exists
		// by checking the WWN
	
		Iterator<AccessibleController> li = accessibleControllers.iterator();
		// A linear scan; an entry counts as a duplicate only when both its WWN and its ref token
		// match. The same WWN with a different ref token is added as a separate controller.
		while (li.hasNext()) {
		    AccessibleController controller = li.next();
			if (Arrays.equals(controller.getSaId().getWorldWideName(), ac.getSaId().getWorldWideName()) && 
			    Arrays.equals(controller.getThisController().getRefToken(), ac.getThisController().getRefToken())) {
			    // The isTracing guard skips building byte strings when debug tracing is off.
			    if (Trace.isTracing(Trace.TRACE_PRINT_DEBUG)) {
					Trace.println(Trace.TRACE_PRINT_DEBUG, "Throwing out controller, its already in the discovery response list" );
					Trace.println(Trace.TRACE_PRINT_DEBUG, "Controller WWN: " + Trace.bytesToString(ac.getSaId().getWorldWideName()));
					Trace.println(Trace.TRACE_PRINT_DEBUG, "Controller ref: " + Trace.bytesToString(ac.getThisController().getRefToken()));
			    }				
				return;
			}
		}
		
		if (Trace.isTracing(Trace.TRACE_PRINT_DEBUG)) {
			Trace.println(Trace.TRACE_PRINT_DEBUG, "Adding controller to the discovery response list." );
			Trace.println(Trace.TRACE_PRINT_DEBUG, "Controller WWN: " + Trace.bytesToString(ac.getSaId().getWorldWideName()));
			Trace.println(Trace.TRACE_PRINT_DEBUG, "Controller ref: " + Trace.bytesToString(ac.getThisController().getRefToken()));
		}		

		// Add the controller if it does not already exist
		accessibleControllers.add( ac);
	}
	
	/**
	 * Start the Host Context Agent
	 *
	 */
	private void startHostContextAgent() {
		
		Trace.println(Trace.TRACE_PRINT_ERROR, "Starting the Host Context Agent thread");
		
		HostContextAgent hostContextAgent;
		Thread hcaThread;

		// The agent receives the device map object itself and the interval in minutes.
		hostContextAgent = new HostContextAgent( m_UTMDeviceDescriptorMap, m_HCASleepInterval);
		hcaThread		 = new Thread( hostContextAgent, HCA_THREAD_NAME);
		
		hcaThread.start();
		
	}
	
	
	/**
	 * get the port to be used
	 * m_Port is modified to real port assigned by OS
	 * 
	 * @return
	 * -1 or 0 if port could not be determined i.e. listener not ready
	 */
	public synchronized int getAssignedPort(){
		
		// Hard assigned port or port determined
		if( m_Port!=-1 && m_Port!=0 ){
			// A port fixed in advance, or one already read back, is returned without waiting.
			return m_Port;
		}
		
		int retry = 0;
		int maxRetry = 5;
		// Polls up to six times (retry 0 through 5), one second apart, and returns 0 or -1 if the
		// port is still unknown. Exceptions, such as one from a null m_ServerSocket before run,
		// are swallowed.
		while( retry <= maxRetry && (m_Port==-1 || m_Port==0) ){
			try{
				Thread.sleep( 1000 );
				m_Port = m_ServerSocket.getLocalPort();
			}
			catch( Exception e ){
			}
			retry++;
		}
		
		return m_Port;
	}
	
	/**
	 * set running as aggregation engine
	 */
	public void setupAggregationEngine(){
		
		// Takes effect only if called before run: port 0 lets the OS pick a port, and the flag
		// skips the DiscoveryServer.
		m_SMAggregationEngine = true;
		m_Port = 0;
	}
	
	/**
	 * This method is to determine whether 
	 * at least one UTM LUN found or not. 
	 */
	public boolean isUTMLunFound(){
		
		return m_Controllers;
	}
	
	
	/**
	 * Method to add the UTM Device Listener
	 * @param udl UTMDeviceListener  to be registered
	 */
	public synchronized static void registerUTMDeviceNotificationListener(UTMDeviceListener udl){
		try{
			// contains() uses equals, so registering the same listener twice keeps a single entry.
			if( m_UTMDeviceListeners.contains(udl)) {
		    	Trace.println(Trace.TRACE_PRINT_DEBUG, "Already present in vector UTM Device Listener " + udl.toString());
		    	return;
		    }
			Trace.println(Trace.TRACE_PRINT_DEBUG, "Adding UTM Device Listener " + udl.toString());
			m_UTMDeviceListeners.add(udl);
		}
		catch(Exception e)
		{
			Trace.println(Trace.TRACE_PRINT_DEBUG, "Error while adding UTM Device Listener " + udl.toString());
		}
	}
	
	/**
	 * Method to Remove the UTM Device Listener
	 * @param udl  UTMDeviceListener to be un-registered
	 */
	public synchronized static void unRegisterUTMDeviceNotificationListener( UTMDeviceListener udl){
		try{
			Trace.println(Trace.TRACE_PRINT_DEBUG, "Removing UTM Device Listener " + udl.toString());
			// Removing a listener that was never registered leaves the Vector unchanged.
			m_UTMDeviceListeners.remove(udl);
		}
		catch(Exception e)
		{
			Trace.println(Trace.TRACE_PRINT_DEBUG, "Error while removing UTM Device Listener " + udl.toString());
		}
	}
	
	/**
	 * Method to notify device events while add and removal of UTM Luns
	 */
	
	public static void notifyDeviceEvent( UTMDeviceDescriptor udl, int eventType ) {

		
		Trace.println( Trace.TRACE_PRINT_DEBUG, "Notifying The UTM Device Listeners " );
		// The lock is on the Vector itself; Vector's add and remove take the same lock, so
		// registration from another thread waits until notification finishes.
		synchronized(m_UTMDeviceListeners)
		{
			Iterator<UTMDeviceListener> it = m_UTMDeviceListeners.iterator();
			while ( it.hasNext() ) {
				UTMDeviceListener listener = it.next();
				Trace.println( Trace.TRACE_PRINT_DEBUG, "Notifying UTM Device Listener " + listener.toString() );
				// Listeners are called synchronously, in registration order, on the caller's
				// thread; an exception from one propagates to the caller and skips the rest.
				listener.deviceChange( udl, eventType );
			}
		}
	}
	
	/**
	 *  Method To check whether this storage of array is exists or not
	 *  By comparing name of the storage array as both m_UTMDeviceDescriptorMap 
	 *  and UTMDevice.getAllUTMDevices makes entries of UTMDevice in m_DeviceListTable 
	 *  with diff names i.e with <storagearrayname>  and <storagearrayname><WWN>
	 */
	private UTMDeviceDescriptor isExistingUTMDevice(String key)
	{
		// Tries the exact key first. Otherwise it accepts any key that ends with the name in
		// parentheses, so "sdb" matches an entry keyed "Array(sdb)".
		UTMDeviceDescriptor udlValue = m_UTMDeviceDescriptorMap.get(key);
		if(null == udlValue)
		{
				String  bracketedKey = "(" + key + ")";
			
				for(Map.Entry<String, UTMDeviceDescriptor> entry : m_UTMDeviceDescriptorMap.entrySet())
				{
					if(true == entry.getKey().endsWith(bracketedKey))
					{
						// The first match in Hashtable iteration order is returned.
						return entry.getValue();
					}
				}
				return null;
		}
		else
		{
			return udlValue;
		}
	}
	/**
	 * @param deviceName	name of the device which is added or removed
	 * @param eventType		Event type of device (add, remove, re-enumerate)
	 */
	public synchronized void UpdateAgentServerConfig( String deviceName, int eventType){
		// Synchronized on the instance, like addDiscoveryResponse and removeDiscoveryResponse,
		// which it calls while holding the lock.
		byte[] mbr = null;
		int utmTokenLBA = 0;
		int maxIOBlocks  = 0;
       	
		Object args[] = new Object[2];
		if ( DEVICE_ADD_EVENT == eventType){
			try{
				// isUTMDevice fills this one-block buffer, and the LBA and block count below are
				// read from it.
				mbr = new byte[ UTMDevice.UTM_BLOCK_SIZE ];
				boolean isUTMLun = UTMDevice.isUTMDevice( deviceName,mbr, true);
				if( !isUTMLun ){
					
					args[0] = deviceName; 
					args[1] = AgentResource.getString("SKIPPING");
					appendMessage( STDOUT, MessageFormat.format(AgentResource.getString("DISPLAY_MSG"),args));
	                Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + deviceName + " is not a UTM lun.");  
                	return;
				}
				else
				{
					// The token LBA and the maximum I/O blocks come from fixed offsets in that
					// block; the LBA is traced in hex.
					utmTokenLBA = UTMDevice.bytesToInt( mbr, UTMDevice.UTM_TOKEN_ACCESS_LBA_OFFSET );
					Trace.printf( Trace.TRACE_PRINT_ERROR, "UTMDevice " + deviceName + ": Token LBA = 0x%x", utmTokenLBA);
					maxIOBlocks = UTMDevice.bytesToInt( mbr, UTMDevice.UTM_MAX_IO_BLOCKS_OFFSET );
					Trace.println( Trace.TRACE_PRINT_ERROR, "UTMDevice " + deviceName + ": Max I/O Blocks = " + maxIOBlocks);
					args[0] = deviceName; 
					args[1] = AgentResource.getString("ACTIVATING");
					appendMessage( STDOUT, MessageFormat.format(AgentResource.getString("DISPLAY_MSG"),args) );
					UTMDeviceDescriptor descriptor = new UTMDeviceDescriptor( deviceName, utmTokenLBA, maxIOBlocks);
					// A device that is already known leaves the map, m_Map and the response
					// unchanged and sends no notification, though ACTIVATING is still logged.
					if( isExistingUTMDevice(deviceName) == null)
					{
							m_UTMDeviceDescriptorMap.put( deviceName, descriptor);
							Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + deviceName + " is add to the UTMDevice Map.");
							// addDiscoveryResponse only logs its failures, so listeners are
							// notified of the add even when no controller was found.
							addDiscoveryResponse( descriptor );
							notifyDeviceEvent( descriptor, eventType);
							
					}
					else
					{
						Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + deviceName + " is already in the UTMDevice Map.");
					}
					// Set for any UTM LUN that is added, whether or not discovery returned a
					// controller.
					if ( false == m_Controllers)
					{
						m_Controllers = true;
					}
				}
			}
			catch( IOException ioe )
			{
	     	    // UTMDevice.isUTMDevice() threw IOException
				Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: IOException reading device, so Device " + deviceName + " is not a UTM lun.");
	     	    return;
			}
		}
		else if( DEVICE_REMOVE_EVENT == eventType){
				// The lookup may return an entry whose key is the bracketed form, not deviceName
				// itself.
				UTMDeviceDescriptor udl = isExistingUTMDevice(deviceName);
				if(udl == null)
				{
						Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + deviceName + " not found in the UTMDevice Map. It may not be a UTM Device.");
						return;
				}
				else
				{
					// remove the device from AgentServer
					notifyDeviceEvent( udl, eventType);
					// Listeners were notified just above, before the descriptor leaves the
					// response and the map.
					removeDiscoveryResponse( udl);
					// The map entry is removed under the descriptor's own name, while the handle
					// table below is cleared under the deviceName passed in.
					m_UTMDeviceDescriptorMap.remove(udl.getUTMDeviceName());
					UTMDevice.removeDeviceHandleFromHashTable(deviceName);				
					Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + deviceName + " is removed from the UTMDevice Map.");	
					// Cleared only when no devices remain.
					if ( true == m_Controllers && m_UTMDeviceDescriptorMap.size() == 0)
					{
						 m_Controllers = false;
					}
				}
			}
		else if (DEVICE_REENUMERATE_UPDATE == eventType){
				Hashtable<String, UTMDeviceDescriptor> tempMap = null;
				try
				{
					// A full rescan; the steps below compare it with the current map to work out
					// adds and removes.
					tempMap = UTMDevice.getAllUTMDevices();	
				}
				catch( IOException ioe )
				{
						Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Failed while re-enumerating the Devices.");
						Trace.println(Trace.TRACE_PRINT_DEBUG,ioe.getMessage());
						return;
				}
				try
				{
					if( null == tempMap) 
					{
						Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: All the devices are removed from the Host.");
						// Descriptors are copied out first because removing from the Hashtable
						// while iterating its entrySet would break the iteration.
						Vector<UTMDeviceDescriptor> udlVector = new Vector<UTMDeviceDescriptor>();
						
						for(Map.Entry<String, UTMDeviceDescriptor> entry : m_UTMDeviceDescriptorMap.entrySet())
						{
							udlVector.add(entry.getValue());
						}
						for(UTMDeviceDescriptor udl : udlVector)
						{
							notifyDeviceEvent( udl, DEVICE_REMOVE_EVENT);
							removeDiscoveryResponse( udl);
							m_UTMDeviceDescriptorMap.remove(udl.getUTMDeviceName());
							Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + udl.getUTMDeviceName() + " is removed from the UTMDevice Map.");
						}
						m_Controllers = false;
						udlVector = null;
					}
					
					// Each scanned device not already known is added, published and announced as
					// an add event. m_Controllers becomes true if the scan returned any device.
					for(Map.Entry<String, UTMDeviceDescriptor> entry : tempMap.entrySet())
					{
						if ( isExistingUTMDevice( entry.getKey()) == null)
						{
								m_UTMDeviceDescriptorMap.put( entry.getKey(), entry.getValue());
								Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + entry.getKey() + " is add to the UTMDevice Map.");
								addDiscoveryResponse(entry.getValue());
								notifyDeviceEvent( entry.getValue(), DEVICE_ADD_EVENT);
						}
						else
						{
							Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + entry.getKey() + " is already in the UTMDevice Map.");
						}
						if ( false == m_Controllers)
						{
							m_Controllers = true;
						}
					}
					
					// Collects the known devices whose key is missing from the scan. Example:
					// known {a, b}, scanned {b, c} gives c added above, a removed below, and b
					// untouched.
					Vector<UTMDeviceDescriptor> newEntry = new Vector<UTMDeviceDescriptor>();
					
					for(Map.Entry<String, UTMDeviceDescriptor> entry : m_UTMDeviceDescriptorMap.entrySet())
					{
						UTMDeviceDescriptor udlValue = tempMap.get(entry.getKey());
						
						if( null == udlValue)
						{
							newEntry.add(entry.getValue());
						}
					}
					for(UTMDeviceDescriptor udl : newEntry)
					{
						notifyDeviceEvent( udl, DEVICE_REMOVE_EVENT);
						removeDiscoveryResponse( udl);
						m_UTMDeviceDescriptorMap.remove(udl.getUTMDeviceName());
						Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Device " + udl.getUTMDeviceName() + " is removed from the UTMDevice Map.");
					}
					newEntry = null;
				}
				catch( Exception ex)
				{
						// Any exception here is logged and the remaining re-enumeration steps are
						// skipped.
						Trace.println(Trace.TRACE_PRINT_DEBUG,"Exception ocurred while updating the UTM devices. "+ex.toString());
				}	
			}
		else
		{
		// Other event values return before the state dump below.
		Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: Invalid event = " + eventType + " SMagent handles only Device Add and Remove complete event.");
		return;
		}
		
		// Debug dump of the map, m_Map and the published controllers after each event that was
		// handled.
		Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: m_UTMDeviceDescriptorMap Details ");
		Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: m_UTMDeviceDescriptorMap size: " + m_UTMDeviceDescriptorMap.size());
		Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: m_Map(ControllerDeviceMap) Details ");
		Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: m_Map(ControllerDeviceMap) size: " + m_Map.size());
		Enumeration<ControllerDeviceMap> en = m_Map.elements();	
		while ( en.hasMoreElements())
		{
			ControllerDeviceMap mapEntry= en.nextElement();
			
			Trace.println( Trace.TRACE_PRINT_DEBUG, "Controller WWN: " + Trace.bytesToString(mapEntry.getSaId().getWorldWideName()));
			Trace.println( Trace.TRACE_PRINT_DEBUG, "Controller Ref: " + Trace.bytesToString(mapEntry.getControllerRef().getRefToken()));
			Trace.println( Trace.TRACE_PRINT_DEBUG, "UTM Device Name: " + mapEntry.getUTMDeviceDescriptor().getUTMDeviceName());
		}
		
		Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: DeviceDiscovery Object Details");
		Trace.println(Trace.TRACE_PRINT_DEBUG,"UpdateAgentServerConfig: DeviceDiscovery No of Controllers present:" + m_DiscoveryResponse.getControllers().length);
		AccessibleController[] controllerList = m_DiscoveryResponse.getControllers();
		for(int i = 0; i < controllerList.length; i++)
		{
			Trace.println(Trace.TRACE_PRINT_DEBUG,"Controller WWN: " + Trace.bytesToString(controllerList[i].getSaId().getWorldWideName()));
			Trace.println( Trace.TRACE_PRINT_DEBUG, "Controller ref: " + Trace.bytesToString(controllerList[i].getThisController().getRefToken()));
		}	
	}	
	
	/*
     * Adds the controllers and their information from a UTM device added at the host,
     * retrying the discovery call while the UTM command times out
     */
     private synchronized void addDiscoveryResponse(UTMDeviceDescriptor descriptor) {
     	RPCClientUTM rpcClientUTM = null;
     	DiscoveryResponse discoveryResponse = new DiscoveryResponse();
     	AccessibleController[] controllers = null;	
     	Vector<AccessibleController> accessibleControllers = null;
     	
     	// Allows up to eight calls in all, with no delay between them. Only an IOException whose
     	// message equals the timeout text, ignoring case, is retried: seven timeouts and then a
     	// success finish on call eight, while eight timeouts rethrow the last one.
     	int count = 1;
    	final int performMaxCount = 8; 
 		try 
 		{
			rpcClientUTM = new RPCClientUTM( descriptor, 1398361410, 1);
			rpcClientUTM.setTimeout( m_ProcedureTimeout.getProcTimeout(SYMbolAPIConstants.DISCOVER_CONTROLLERS));
	    	while(true)
	    	{
	    		try
	    		{
	    			Trace.println(Trace.TRACE_PRINT_DEBUG,"Call Discover Controllers: "+count+" time");
	    			rpcClientUTM.call(SYMbolAPIConstants.DISCOVER_CONTROLLERS, new XDRvoid(), discoveryResponse);
	    			break;
	    		} catch (IOException e) {
					if ((count < performMaxCount) && (e.getMessage().equalsIgnoreCase("UTMDevice: UTM command timeout")))
	                {
	                    count++;
	                 	continue;
	                }
					throw e;
	    		}
			}
		} catch (IOException e) {
			if (rpcClientUTM != null) {
				rpcClientUTM.close();
			}
			Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, e);
			appendMessage(STDERR, AgentResource.getString("IOEXCEPTION_ON_RPCCLIENTUTM") + descriptor.getUTMDeviceName() + ", " + e.getMessage());
			return;
		} catch (RPCError e) {
			if (rpcClientUTM != null) {
				rpcClientUTM.close();
			}
			Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, e);
			appendMessage(STDERR, AgentResource.getString("RPCERROR_ON_RPCCLIENTUTM") + descriptor.getUTMDeviceName() + ", " + e.getMessage());
			return;
		}
		if ( null != rpcClientUTM ) {
			rpcClientUTM.close();
		}
		controllers = discoveryResponse.getControllers();
		if(controllers != null && controllers.length != 0){
			// Builds a new list from the published controllers plus the new one, then replaces the
			// response's array, so readers never see a partly edited array.
			if( m_DiscoveryResponse.getControllers().length == 0) {
				accessibleControllers = new Vector<AccessibleController>();
			}
			else {
				AccessibleController[] ae = m_DiscoveryResponse.getControllers();
				accessibleControllers = new Vector<AccessibleController>(Arrays.asList(ae));
			}
			addController(accessibleControllers, controllers[0]);
			// m_Map gets an entry even when addController dropped the controller as already
			// listed.
			m_Map.addElement(new ControllerDeviceMap(controllers[0].getThisController(), controllers[0].getSaId(), descriptor));
			
			AccessibleController[] controllersList = new AccessibleController[accessibleControllers.size()];

			accessibleControllers.copyInto(controllersList);			
			m_DiscoveryResponse.setControllers(controllersList);
		}
		else{
			Trace.println(Trace.TRACE_PRINT_ERROR, "AgentServer: discoveryResponse.getControllers() for UTM device " + descriptor.getUTMDeviceName() + " returned no controllers");
			appendMessage(STDERR, AgentResource.getString("NO_CONTROLLERS_FOUND_FOR_UTMDEVICE") + descriptor.getUTMDeviceName());
		}		
     }
     
     /*
	 * removeDiscoveryResponse( UTMDeviceDescriptor udl) 
	 * 
	 * This routine is used to remove (Controllers/PassThrough/UTMDeviceDescriptor) 
	 * details from m_DiscoveryResponse and m_Map in AgentServer while UTM Device Removal.
	 */

	private  synchronized void removeDiscoveryResponse( UTMDeviceDescriptor udl){
	
		 AccessibleController discoveryControllerObject = null;
		 ControllerDeviceMap controllerObject = null;
		 Vector<AccessibleController> discoveryVector = null;	
		 
		// A controller is dropped when some m_Map entry for this device holds the same
		// controller-ref and SaId objects; here they are compared by reference, unlike the byte
		// comparisons used elsewhere.
		AccessibleController[] controllers = m_DiscoveryResponse.getControllers();
		 
		discoveryVector = new Vector<AccessibleController>( Arrays.asList(controllers));
		Iterator<AccessibleController> it = discoveryVector.iterator();
		while( it.hasNext()){
	    	discoveryControllerObject = it.next();
	    	for(ControllerDeviceMap mapEntry : m_Map){
		        controllerObject = mapEntry;
		        if( udl.isEqual(controllerObject.getUTMDeviceDescriptor()) && (discoveryControllerObject.getThisController() == controllerObject.getControllerRef()) && (discoveryControllerObject.getSaId() == controllerObject.getSaId()) )
		        	it.remove();
		     }
	    }	   
		
		// The device's m_Map entries are removed only after the controller pass, because that pass
		// needs them to find the controllers to drop.
		Iterator<ControllerDeviceMap> li = m_Map.iterator();
		while (li.hasNext()) {
			controllerObject = li.next();
			if(udl.isEqual(controllerObject.getUTMDeviceDescriptor())) {
				li.remove();
			}
	    }
		AccessibleController controllersList[] = new AccessibleController[discoveryVector.size()];
		discoveryVector.copyInto(controllersList);
		// The pruned list replaces the published array.
		m_DiscoveryResponse.setControllers(controllersList);
	}
	
	public boolean isWaitForUTMDevicesRequired(){
		
		// Reflects the -r option.
		return m_WaitForUTMDevices;
	}

	/*
	 * Host type given on the command line with -ht
	 */
	public static String getCmdLineHostType() {
		return m_hostType;
	}
}
