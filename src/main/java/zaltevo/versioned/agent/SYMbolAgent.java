/*
 * Serves one client connection: run() loops receiving RPC call messages over a TCPChannel, checks
 * each header, and dispatches on the procedure number. Discovery is answered from the AgentServer,
 * procedure 2 binds the connection to a controller by opening one UTMDevice per path, and any
 * other procedure is forwarded as raw bytes over those paths with failover, with the controller's
 * reply sent back unchanged. The path list m_UTMDevice and m_RequestSaWWName are written by the
 * bind and read by forwarding and cleanup, so a bind must come before forwarded calls; otherwise
 * the agent stops.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCAcceptedReply;
import zaltevo.versioned.jrpc.RPCAcceptedStatus;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.RPCMsg;
import zaltevo.versioned.jrpc.RPCMsgConstants;
import zaltevo.versioned.jrpc.TCPChannel;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.ProcedureTimeout;
import zaltevo.versioned.symbol.ReturnCode;
import zaltevo.versioned.symbol.SAData;
import zaltevo.versioned.symbol.SYMbolAPIConstants;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class SYMbolAgent implements Runnable
{
    /**
     * Handed once to the channel's setTimeout in the constructor.
     */
    static final int TIMEOUT_SECONDS = 300;

    AgentServer          m_AgentServer = null;

    Socket               m_Socket;
    TCPChannel           m_TCPChannel;
    /**
     * Read only at the top of each loop pass, so abort() takes effect only after the current
     * receive and dispatch return.
     */
    boolean              m_Abort = false;

    /**
     * UTMDevice paths to the bound controller, in order of preference: index 0 is tried first.
     * Stays null until the first bind reaches the path-opening step.
     */
    Vector               m_UTMDevice = null;
    ProcedureTimeout     m_ProcedureTimeout = null;
    /**
     * SaID from the latest bind request, compared against the SaID in each GET_SA_DATA reply.
     */
    byte[]               m_RequestSaWWName;
    
    public SYMbolAgent(Socket socket, AgentServer agent, ProcedureTimeout procTimeout) throws IOException
    {
        m_AgentServer = agent;
        m_ProcedureTimeout = procTimeout;

        m_Socket = socket;
        m_TCPChannel = new TCPChannel(m_Socket);
        m_TCPChannel.setTimeout(TIMEOUT_SECONDS);
    }
    
    public void abort()
    {
        m_Abort = true;
    }
    
    /**
     * Each pass handles one request and writes at most one reply; SocketException, RPCError,
     * unexpected exceptions and most IOExceptions end the loop, after which the channel and any
     * open paths are closed.
     */
    public void run()
    {
        XDRMessageIOV  requestIOV = null;
        XDRInputStream inStream = null;
        RPCMsg         request = null;
        RPCMsg         reply = null;
        
    AGENT_LOOP:
        while (!m_Abort)
        {
            try
            {
                Trace.println(Trace.TRACE_PRINT_ERROR, "SYMbolAgent ready to receive RPC request");
                
                // Blocks until one whole message arrives; the channel's timeout bounds the wait.
                requestIOV = m_TCPChannel.receiveMsg();
                inStream = new XDRInputStream(requestIOV);

                request = new RPCMsg();
                // Decoding stops right after the RPC header, so bindToController can read its
                // argument from the same inStream.
                request.xdrDecode(inStream);
                
                // Only RPC version 2 call messages are handled
                if (request.getBody().getMsgType().getValue() != RPCMsgConstants.CALL ||
                    request.getBody().getCallMsg().getRpcVersion() != RPCMsgConstants.RPC_VERSION)
                    continue;
                    
                // The reply starts as an accepted SUCCESS reply carrying the request's xid and
                // verifier; the procedure handlers encode it ahead of their own results. Messages
                // skipped above get no reply at all.
                reply = new RPCMsg();
                RPCAcceptedReply      acceptedReply = reply.getBody().getReplyMsg().getAcceptedReply();
                RPCAcceptedStatus     status = acceptedReply.getBody().getStatus();
             
                reply.setXid(request.getXid());
                reply.getBody().getMsgType().setValue(RPCMsgConstants.REPLY);
                status.setValue(RPCAcceptedStatus.SUCCESS);
                
                acceptedReply.setVerifier(request.getBody().getCallMsg().getVerifier());
                
                // verifyHeader may also write the supported version range into acceptedReply, so
                // it must run before the reply is encoded.
                int errorCode = verifyHeader(request, acceptedReply);
                if (errorCode != RPCAcceptedStatus.SUCCESS)
                {
                    status.setValue(errorCode);
                    // The error reply carries only the header; for PROG_MISMATCH the body encoder
                    // appends the 1..1 version range.
                    XDROutputStream errorStream = new XDROutputStream();
                    reply.xdrEncode(errorStream);
                    m_TCPChannel.sendMsg(errorStream.getMessage());
                    continue AGENT_LOOP;
                }
                    
                int procedure = request.getBody().getCallMsg().getProcedure();

                Trace.println(Trace.TRACE_PRINT_ERROR, "SYMbolAgent received RPC request from " + m_Socket.getInetAddress() + ", proc: " + procedure);
                
                switch (procedure)
                {
                    case SYMbolAPIConstants.DISCOVER_CONTROLLERS:
                        discoverControllers(reply);
                        break;
                    case 2:
                        bindToController(inStream, reply);
                        Trace.println(Trace.TRACE_PRINT_ERROR, "Returned for bindToController ");
                        break;
                    default:
                        // The original request bytes are forwarded, not a re-encoding of the
                        // decoded header.
                        passRequestToController(requestIOV, procedure);
                }
            }
            catch (SocketException se)
            {
                // Raised, for example, when the client's socket fails; the agent stops instead of
                // waiting for more requests.
                Trace.println(Trace.TRACE_PRINT_ERROR, "SocketException generated - breaking");
                Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, se);
                break AGENT_LOOP;
            }
            catch (IOException ie)
            {
                // A native I/O failure drops all controller paths but keeps the agent running
                if (  ie.getMessage() != null ) 
                {
                    // Only this exact message keeps the agent alive: all paths are closed and the
                    // list is emptied but left non-null. A forwarded call before a new bind then
                    // finds no paths, gets an IOException with a null message, and ends the loop
                    // at the generic branch below.
                    if ((ie.getMessage()).equals("Native IOException"))
                    {                   
                        if (m_UTMDevice != null)
                        {
                            Enumeration id = m_UTMDevice.elements();
                            while (id.hasMoreElements())
                                ((UTMDevice)id.nextElement()).close();
                            m_UTMDevice.clear();
                        }
                        
                        Trace.println(Trace.TRACE_PRINT_ERROR, "IOException generated - continuing");
                        Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, ie);
                        continue;
                    }
                }
                // Every other IOException, including message-less ones thrown by
                // passRequestToController, ends the agent.
                Trace.println(Trace.TRACE_PRINT_ERROR, ie.getMessage());
                Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, ie);
                break AGENT_LOOP;
            }
            catch (RPCError ce)
            {
                Trace.println(Trace.TRACE_PRINT_ERROR, "RPCError generated");
                Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, ce);
                break AGENT_LOOP;
            }
            catch (Exception e)
            {
                Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, e);
                // The thread count is logged after a garbage collection request, for diagnosing
                // why the agent failed.
                System.gc();
                Trace.println(Trace.TRACE_PRINT_ERROR, "Thread count = " + Thread.activeCount());
                break AGENT_LOOP;
            }
        }

        // Paths left over from the last bind are closed here; any exception during cleanup is
        // discarded.
        Trace.println(Trace.TRACE_PRINT_ERROR, "SymbolAgent caught exception and closing");
        try 
        {
            m_TCPChannel.close();
            if (m_UTMDevice != null)
            {
                Enumeration id = m_UTMDevice.elements();
                while (id.hasMoreElements())
                    ((UTMDevice)id.nextElement()).close();
            }
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Checks the program number first, then the program version; only version 1 is served. On a
     * version mismatch the range low=1, high=1 is written into the reply so the client learns what
     * is supported.
     */
    private int verifyHeader(RPCMsg request, RPCAcceptedReply reply)
    {
        if (request.getBody().getCallMsg().getProgramNo() != 1398361410)
            return RPCAcceptedStatus.PROG_UNAVAIL;
            
        if (request.getBody().getCallMsg().getVersionNo() != 1)
        {
            reply.getBody().getVersions().setLow(1);
            reply.getBody().getVersions().setHigh(1);
            return RPCAcceptedStatus.PROG_MISMATCH;            
        }
        
        return RPCAcceptedStatus.SUCCESS;
    }

    /**
     * One message holds the RPC reply header followed by the AgentServer's DiscoveryResponse.
     */
    private void discoverControllers(RPCMsg   reply) 
        throws RPCError, IOException
    {
        DiscoveryResponse   discoveryResponse = m_AgentServer.getDiscoveryResponse();
        
        XDROutputStream    outStream = new XDROutputStream();

        reply.xdrEncode(outStream);
        discoveryResponse.xdrEncode(outStream);

        m_TCPChannel.sendMsg(outStream.getMessage());
    }

    /**
     * Reads a ControllerDescriptor from the request, asks the AgentServer for its UTMDevice
     * descriptors, and replies with a ReturnCode. An empty lookup leaves the current paths
     * untouched; otherwise all old paths are closed and replaced. Example: with three descriptors
     * where the first two fail to open and the third opens, one path remains; if all three fail,
     * the IOException from the third escapes, no reply is sent, and m_UTMDevice is left as an
     * empty Vector.
     */
    private void bindToController(XDRInputStream inStream, RPCMsg reply) 
        throws RPCError, IOException
    {
        UTMDeviceDescriptor[]   UTMDeviceDesc = null;
        UTMDevice               utmdevice = null;
        ReturnCode              returnCode = null;
        XDROutputStream         outStream = null;

        ControllerDescriptor controllerDesc = new ControllerDescriptor();
        controllerDesc.xdrDecode(inStream);
        // Stored before the lookup, so even a rejected bind replaces the SaID later compared for
        // GET_SA_DATA.
        m_RequestSaWWName = controllerDesc.getSaId().getWorldWideName();

        UTMDeviceDesc =  m_AgentServer.getUTMDeviceDescriptors(controllerDesc);

        if (UTMDeviceDesc.length == 0)
        {
            Trace.println(Trace.TRACE_PRINT_ERROR, "Invalid ControllerDescriptor, ControllerRef=" + 
                Trace.bytesToString(controllerDesc.getControllerRef().getRefToken()) + ", SaID=" +
                Trace.bytesToString(controllerDesc.getSaId().getWorldWideName()));

            // ReturnCode(4) is sent instead of RETCODE_OK, and the existing paths stay as they
            // were.
            returnCode = new ReturnCode(4);
        }
        else
        {
            Trace.println(Trace.TRACE_PRINT_ERROR, "UTMDevice name = " + UTMDeviceDesc[0].getUTMDeviceName());

            returnCode = new ReturnCode(ReturnCode.RETCODE_OK);

            // Close failures are ignored so every old path gets a close attempt before the list is
            // replaced.
            if (m_UTMDevice != null)
            {
                Enumeration id = m_UTMDevice.elements();
                while (id.hasMoreElements())
                {
                    utmdevice = (UTMDevice)id.nextElement();
                    try
                    {
                        utmdevice.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            m_UTMDevice = new Vector(UTMDeviceDesc.length);
            for (int i = 0; i < UTMDeviceDesc.length; i++) 
            {
                try
                {
                    utmdevice = new UTMDevice(UTMDeviceDesc[i]);
                    m_UTMDevice.addElement(utmdevice);
                }
                catch (IOException ie)
                {
                    // An open failure is skipped unless it is the last descriptor and nothing
                    // opened at all.
                    if (i == UTMDeviceDesc.length - 1)
                    {
                        if (m_UTMDevice.size() == 0)
                            throw ie;
                    }
                }
            }

            Trace.println(Trace.TRACE_PRINT_DEBUG, "There are " + m_UTMDevice.size() + " paths to controller " + Trace.bytesToString(controllerDesc.getControllerRef().getRefToken()));
        }
        
        // Both outcomes reply with the header followed by the ReturnCode.
        outStream = new XDROutputStream();

        reply.xdrEncode(outStream);
        returnCode.xdrEncode(outStream);

        m_TCPChannel.sendMsg(outStream.getMessage());
    }
    
    /**
     * Tries each path in list order with the procedure's timeout from ProcedureTimeout; the first
     * reply obtained is sent to the client and that path moves to the head. Example: paths [A, B,
     * C], A throws IOException and B answers, so the reply goes out and the list becomes [B, A,
     * C]. An IOException on the last path, or while sending to the client, propagates; other
     * exceptions are logged and the next path is tried.
     */
    private void passRequestToController(XDRMessageIOV requestIOV, int service)
        throws RPCError, IOException
    {
		XDRMessageIOV controllerIOV = null;
        XDRInputStream inStream = null;

	    SAData      saData = new SAData();
        byte[]      replySaWWN = null;
        
		// No bind yet: nothing is sent to the client and setting m_Abort ends run's loop after
		// this request.
		if (m_UTMDevice == null)
		{
			Trace.println(Trace.TRACE_PRINT_ERROR, "m_UTMDevice is null");
			m_Abort = true;
			return;
		}
		
        int utmdeviceIndex;
        boolean replying = false;
		for (utmdeviceIndex = 0; utmdeviceIndex < m_UTMDevice.size(); utmdeviceIndex++) 
        {
			UTMDevice utmdevice = (UTMDevice)m_UTMDevice.elementAt(utmdeviceIndex);
            try {
        		// Sends the raw request over this path and returns the controller's reply message.
        		controllerIOV = utmdevice.doUTMTransaction(requestIOV, m_ProcedureTimeout.getProcTimeout(service));

                if (service == SYMbolAPIConstants.GET_SA_DATA)
                {
                    if (Trace.isTracing(Trace.TRACE_PRINT_ERROR)) 
                    {
                        Trace.println(Trace.TRACE_PRINT_ERROR, " ");
                        Trace.println(Trace.TRACE_PRINT_ERROR, "Received a getSAData SYMbol request");
                        Trace.println(Trace.TRACE_PRINT_ERROR, "Requesting Controller's SaID=" + Trace.bytesToString(m_RequestSaWWName));
                    }                    
                    inStream = new XDRInputStream(controllerIOV);

                    RPCMsg reply = new RPCMsg();
                    // Only the RPC header is decoded here, so saData is read from the bytes right
                    // after it.
                    reply.xdrDecode(inStream);
                    saData.xdrDecode(inStream);
                    replySaWWN = saData.getSaId().getWorldWideName();
                    
                    if (Trace.isTracing(Trace.TRACE_PRINT_ERROR)) 
                        Trace.println(Trace.TRACE_PRINT_ERROR, "Replying Controller's SaID=  " + Trace.bytesToString(replySaWWN));                    
                    
                    // Contents are compared; a reply from a different SaID is treated as a failed
                    // path.
                    if (!Arrays.equals(m_RequestSaWWName, replySaWWN))
                    {
                        Trace.println(Trace.TRACE_PRINT_ERROR, "The SAIdentifier of the request DOES NOT match the reply!");
                        Trace.println(Trace.TRACE_PRINT_ERROR, " " );
                        // Thrown while replying is still false, so the catch below moves on to the
                        // next path unless this is the last one.
                        throw new IOException();
                    }

                    Trace.println(Trace.TRACE_PRINT_ERROR, "The SAIdentifier of the request matches the reply!");
                    Trace.println(Trace.TRACE_PRINT_ERROR, " " );
                }

                // Set before sending so a failure writing to the client is rethrown rather than
                // retried on another path, which could send the client a second reply.
                replying = true;
        		m_TCPChannel.sendMsg(controllerIOV);
        
			// We get here only if a successful send was completed
				if (utmdeviceIndex != 0) 
				{
					// Move the path that answered to the head of the list
					// so it is tried first next time.
					try 
                    {
						m_UTMDevice.removeElementAt(utmdeviceIndex);
						m_UTMDevice.insertElementAt(utmdevice, 0);
					}
                    catch (ArrayIndexOutOfBoundsException ae) 
					{
						Trace.println(Trace.TRACE_PRINT_ERROR, "SymbolAgent caught ArrayIndexOutOfBoundsException when moving path to head of queue.");
                        Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, ae);
					}
				}
                return;
			}
		    catch (IOException cse) 
            {
				// Try the next path; rethrow if this was the last one or the reply to the client failed
				if (replying || utmdeviceIndex == m_UTMDevice.size()-1) 
                {
					throw cse;
				}
			}
            catch (Exception ex)
            {
            	// Non-IOException failures never propagate from here; the loop goes on to the next
            	// path.
            	Trace.println(Trace.TRACE_PRINT_ERROR, "SymbolAgent caught Exception");
            	Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, ex);    
            }
		}
        // Reached when the last path ends in a non-IOException or when the path list is empty.
        Trace.println(Trace.TRACE_PRINT_ERROR, "Unable to pass request to controller");
		throw new IOException();
	}
}
