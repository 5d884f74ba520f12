/*
 * Holds the host-type entries a storage array accepts and sends them on an XDR stream as a counted
 * array: an int count, then each entry's own encoding in order.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  A storage array, with the host types it accepts.
 */
public class StorageArray implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** One entry per accepted host type. */
    private HostSpecificValues[] hostSpecificVals = new HostSpecificValues[0];

    public StorageArray()
    {
        super();
    }

    public HostSpecificValues[] getHostSpecificVals()
    {
        return( this.hostSpecificVals );
    }

    public void setHostSpecificVals( HostSpecificValues[] hostSpecificVals )
    {
         this.hostSpecificVals = hostSpecificVals;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        // The count goes first so the reader knows how many entries to decode; an empty array
        // sends just 0.
        xdrOut.putInt( this.hostSpecificVals.length );
        for ( int i = 0; i < this.hostSpecificVals.length; i++ )
        {
            // A null element throws NullPointerException here, after the count and earlier entries
            // are already written.
            this.hostSpecificVals[i].xdrEncode( xdrOut );
        }
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Example: a count of 3 builds three fresh entries, each decoded in turn; a negative count
        // throws NegativeArraySizeException.
        this.hostSpecificVals = new HostSpecificValues[xdrIn.getInt()];
        for ( int i = 0; i < this.hostSpecificVals.length; i++ )
        {
            this.hostSpecificVals[i] = new HostSpecificValues();
            this.hostSpecificVals[i].xdrDecode( xdrIn );
        }
    }
}
