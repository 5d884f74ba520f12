/*
 * Encodes a discovery answer as a boolean flag, a counted array of AccessibleController entries
 * and an opaque agent id, in that order. xdrDecode reads the same order and rebuilds the array
 * from the count it reads. The flag and the agent id have setters but no getters.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  The answer to a discovery call: who answers, the controllers it reaches and the agent's id.
 */
public class DiscoveryResponse implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** True when the answer comes from a host agent rather than a controller. */
    private boolean responseFromAgent;

    /** The controllers reached. */
    private AccessibleController[] controllers = new AccessibleController[0];

    /** The agent's identifier. */
    private byte[] agentId = new byte[0];

    public DiscoveryResponse()
    {
        super();
    }

    public void setResponseFromAgent( boolean responseFromAgent )
    {
         this.responseFromAgent = responseFromAgent;
    }

    public AccessibleController[] getControllers()
    {
        return( this.controllers );
    }

    public void setControllers( AccessibleController[] controllers )
    {
         this.controllers = controllers;
    }

    public void setAgentId( byte[] agentId )
    {
         this.agentId = agentId;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        xdrOut.putBoolean( this.responseFromAgent );
        // The count goes out as a plain XDR int ahead of the entries, so an empty array encodes as
        // a single zero word.
        xdrOut.putInt( this.controllers.length );
        for ( int i = 0; i < this.controllers.length; i++ )
        {
            this.controllers[i].xdrEncode( xdrOut );
        }
        xdrOut.putOpaque( this.agentId );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        this.responseFromAgent = xdrIn.getBoolean();
        // The array is sized straight from the count read: a count of 3 allocates three slots and
        // decodes three controllers, while a negative count throws NegativeArraySizeException.
        this.controllers = new AccessibleController[xdrIn.getInt()];
        for ( int i = 0; i < this.controllers.length; i++ )
        {
            // Each new slot starts null, so a fresh AccessibleController is made before decoding
            // into it.
            this.controllers[i] = new AccessibleController();
            this.controllers[i].xdrDecode( xdrIn );
        }
        this.agentId = xdrIn.getOpaque();
    }
}
