/*
 * Holds a storage array's world wide name as raw bytes and moves it on an XDR stream as one opaque
 * value.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  The identifier of a storage array.
 */
public class SAIdentifier implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The storage array's world wide name. */
    private byte[] worldWideName = new byte[0];

    public SAIdentifier()
    {
        super();
    }

    public byte[] getWorldWideName()
    {
        return( this.worldWideName );
    }

    public void setWorldWideName( byte[] worldWideName )
    {
         this.worldWideName = worldWideName;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        xdrOut.putOpaque( this.worldWideName );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // The array is replaced, not filled, so one taken earlier from getWorldWideName keeps the
        // old name; getOpaque is given no length, so the stream itself must carry it.
        this.worldWideName = xdrIn.getOpaque();
    }
}
