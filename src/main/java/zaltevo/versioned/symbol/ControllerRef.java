/*
 * Wraps a controller's reference token as variable-length XDR opaque data: a four-byte length, the
 * token bytes, then zero padding to a four-byte boundary.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  A reference to one controller of a storage array.
 */
public class ControllerRef implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The controller's reference token. */
    private byte[] refToken = new byte[0];

    public ControllerRef()
    {
        super();
    }

    public byte[] getRefToken()
    {
        return( this.refToken );
    }

    public void setRefToken( byte[] refToken )
    {
         this.refToken = refToken;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        // A 20-byte token encodes as 4 + 20 = 24 bytes with no padding, and a 5-byte token as 4 +
        // 5 + 3 = 12 bytes.
        xdrOut.putOpaque( this.refToken );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Decoding replaces the token array rather than filling the old one.
        this.refToken = xdrIn.getOpaque();
    }
}
