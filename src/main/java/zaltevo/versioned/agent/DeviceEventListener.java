/*
 * Opens a server socket on the loopback address and records its port both in AgentServer and in a
 * file named port.info in the working directory. It then loops forever, accepting connections and
 * handing each open socket to the shared DeviceEventQueue, where another thread reads it. If the
 * socket cannot be opened, the thread ends. A failure to write the port file is only traced.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

//------------------------------------------------------------------------------------------------------------------------------------------------
// Listens on a loopback port for device event messages (event type and device name) from the host system.
// Each accepted connection is put on the DeviceEventQueue for processing. The port in use is written to "port.info".
//------------------------------------------------------------------------------------------------------------------------------------------------
class DeviceEventListener implements Runnable
{
    private final AgentServer m_AgentServer;
    /**
     * Requested length of the pending-connection queue passed to the server socket.
     */
    private static final int BACKLOG = 50;

    //----------------------------------------------------------------------------------------------------------------------------------
    // Constructor

    DeviceEventListener(AgentServer agentServer)
    {
        m_AgentServer = agentServer;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    // This run() method accepts event connections and queues them.

    public void run()
    {
        ServerSocket serverSoc = null;

        try {
            // loopback address
            InetAddress bindAddr = InetAddress.getByName(null);
            // A port of zero lets the system pick any free port; a nonzero value is the one given
            // with the -p option and is used as is.
            if (m_AgentServer.m_devEvntPort != 0) {
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener: Using port number " + m_AgentServer.m_devEvntPort + " given with -p option");
            }
            serverSoc = new ServerSocket(m_AgentServer.m_devEvntPort, BACKLOG, bindAddr);
            Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener started listening on port "
                      + serverSoc.getLocalPort() + " for device events");
        } catch (IOException ioe) {
            Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener failed listening for device events");
            return;
        }
        try {
            // publish the port number we are listening on
            AgentServer.m_DeviceListenerPortNumber = serverSoc.getLocalPort();
            FileOutputStream fos = new FileOutputStream("port.info");
            PrintWriter p = new PrintWriter(fos);
            p.print(Integer.toString(serverSoc.getLocalPort()));
            p.close();
            fos.close();
            Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener wrote port information.");
        } catch (IOException ioe) {
            Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener failed to create port information");
        }

        while (true) {
            try {
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener listening for Device Events");
                // The accepted socket is neither read nor closed here, because ownership passes to
                // the queue's consumer. Errors are traced and the loop continues, so one failed
                // accept or put does not stop the listener.
                Socket socket = serverSoc.accept();
                DeviceEventQueue.getEventQueueObj().put(socket);
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener: Device Event Message inserted into the Queue");
            } catch (InterruptedException e) {
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener: " + e.toString());
            } catch (Exception e) {
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventListener: " + e.toString());
            }
        }
    }
}
