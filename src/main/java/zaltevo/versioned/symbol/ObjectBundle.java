package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  The storage array's objects, of which the storage array itself is read here.
 */
public class ObjectBundle implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The storage array. */
    private StorageArray sa = new StorageArray();

    public ObjectBundle()
    {
        super();
    }

    public StorageArray getSa()
    {
        return( this.sa );
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        this.sa.xdrEncode( xdrOut );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        this.sa.xdrDecode( xdrIn );
    }
}
