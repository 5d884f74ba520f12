package zaltevo.versioned.agent;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.RPCServer;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRType;
import zaltevo.versioned.jrpc.XDRvoid;
import zaltevo.versioned.symbol.SYMbolAPIConstants;

import java.io.IOException;

/**
 * Implements a SYMbol RPC/UDP server, specifically it processes calls
 * on the discovery version 1 interface.
 * Only the null procedure (0) is answered.
 */
public class DiscoveryServer
                       extends RPCServer
                       implements SYMbolAPIConstants
{
    /**
     * The program number and version given here must match what clients call.
     */
    public DiscoveryServer() throws RPCError, IOException
    {
        super(1398361410, 1);

        // Only UDP is started; startTCP below refuses.
        startUDP(2463);
    }

    /**
     * Start the TCP server.
     * This method should never be called because the discovery service does
     * not support TCP.  However, it must be defined here in order to override
     * the default behavior associated with inheriting the RPCServer.
     * This method overrides the RPCServer startTCP method.
     * @param port the port number that this server will connect to.
     * @return the port number that should be used to connect to this server.
     * @exception IOException if the server could not be started.
     */
    public int startTCP(int port) throws IOException
    {
        // Callers always get an IOException instead of a TCP port.
        throw new IOException("TCP protocol not supported for discovery");
    }

    /**
     * Implementation of the discover methods.
     * @param method the RPC command that is to be executed.
     * @param args the XDR encoded arguments for the command.
     * @exception RPCError corresponds to the various protocol errors defined.
     */
    public XDRType processCall(int method, XDRInputStream args)
                                            throws RPCError
    {
        // only the null procedure returns a result; anything else returns null
        XDRvoid retVal = null;
        // Procedure 0 is the ONC RPC null procedure; the empty void reply lets clients check that
        // the server answers.
        if (method == 0)
        {
            retVal = new XDRvoid();
        }

        return retVal;
    }
}
