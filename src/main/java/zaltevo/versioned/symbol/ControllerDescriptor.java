/*
 * Holds a controller reference and its storage array's identifier and encodes them back to back,
 * controller first. The wire layout is the same as AccessibleController's, though the field names
 * differ.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  Names a controller and its storage array, as in a bind request.
 */
public class ControllerDescriptor implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The controller. */
    private ControllerRef controllerRef = new ControllerRef();

    /** The storage array. */
    private SAIdentifier saId = new SAIdentifier();

    public ControllerDescriptor()
    {
        super();
    }

    public ControllerRef getControllerRef()
    {
        return( this.controllerRef );
    }

    /**
     * The setter stores the given object itself; passing null makes the next xdrEncode or
     * xdrDecode throw a NullPointerException.
     */
    public void setControllerRef( ControllerRef controllerRef )
    {
         this.controllerRef = controllerRef;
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
        this.controllerRef.xdrEncode( xdrOut );
        this.saId.xdrEncode( xdrOut );
    }

    /**
     * Both parts are decoded through the objects already held, so a caller keeping the
     * ControllerRef from getControllerRef sees its new token.
     */
    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        this.controllerRef.xdrDecode( xdrIn );
        this.saId.xdrDecode( xdrIn );
    }
}
