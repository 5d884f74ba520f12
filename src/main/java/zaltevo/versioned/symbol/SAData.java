/*
 * Wraps a storage array's identifier so it travels as one XDR value; both directions delegate to
 * the identifier, so the wire form is exactly the identifier's own.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  The storage array's data.
 */
public class SAData implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The storage array's identifier. */
    private SAIdentifier saId = new SAIdentifier();

    public SAData()
    {
        super();
    }

    public SAIdentifier getSaId()
    {
        return( this.saId );
    }

    public void setSaId( SAIdentifier saId )
    {
         this.saId = saId;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        this.saId.xdrEncode( xdrOut );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Decodes into the existing identifier object, so a reference kept from getSaId sees the
        // new name; after setSaId(null) this throws NullPointerException.
        this.saId.xdrDecode( xdrIn );
    }
}
