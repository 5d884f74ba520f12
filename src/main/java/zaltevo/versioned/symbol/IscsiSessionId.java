/*
 * Holds an iSCSI session id as raw bytes, encoded as XDR variable-length opaque data: a length
 * word, then the bytes padded to four.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  An iSCSI initiator session id.
 */
public class IscsiSessionId implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The session id's bytes. */
    private byte[] value = new byte[0];

    public IscsiSessionId()
    {
        super();
    }

    public byte[] getValue()
    {
        return( this.value );
    }

    public void setValue( byte[] value )
    {
         // The array is stored as given, so a caller that changes it afterwards changes what is
         // encoded.
         this.value = value;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        xdrOut.putOpaque( this.value );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Decoding swaps in the array returned by getOpaque.
        this.value = xdrIn.getOpaque();
    }
}
