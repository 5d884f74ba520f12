/*
 * Holds a SAS address as raw bytes, sent and read on an XDR stream as one opaque value with no
 * check of its length.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  A SAS address.
 */
public class SasAddress implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The address bytes. */
    private byte[] value = new byte[0];

    public SasAddress()
    {
        super();
    }

    public byte[] getValue()
    {
        return( this.value );
    }

    public void setValue( byte[] value )
    {
         this.value = value;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        xdrOut.putOpaque( this.value );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Replaces the array instead of filling it, so an array returned earlier by getValue keeps
        // the old address.
        this.value = xdrIn.getOpaque();
    }
}
