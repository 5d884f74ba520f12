/*
 * Pairs a controller reference with the identifier of its storage array and encodes them in that
 * order as one XDR structure. DiscoveryResponse decodes an array of these.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  A controller reached through a host, and the storage array it belongs to.
 */
public class AccessibleController implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The controller. */
    private ControllerRef thisController = new ControllerRef();

    /** The storage array. */
    private SAIdentifier saId = new SAIdentifier();

    public AccessibleController()
    {
        super();
    }

    /**
     * The getters return the field objects themselves, so changes made through them show up in the
     * next encode.
     */
    public ControllerRef getThisController()
    {
        return( this.thisController );
    }

    public void setThisController( ControllerRef thisController )
    {
         this.thisController = thisController;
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
        this.thisController.xdrEncode( xdrOut );
        this.saId.xdrEncode( xdrOut );
    }

    /**
     * Decoding goes into the field objects already held rather than new ones, and its order must
     * match xdrEncode, controller first.
     */
    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        this.thisController.xdrDecode( xdrIn );
        this.saId.xdrDecode( xdrIn );
    }
}
