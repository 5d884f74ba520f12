/*
 * Carries the label of one host type as its whole structure; encoding and decoding both pass
 * straight through to UserAssignedLabel.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  The values that belong to one host type of the storage array.
 */
public class HostSpecificValues implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The host type's name. */
    private UserAssignedLabel hostType = new UserAssignedLabel();

    public HostSpecificValues()
    {
        super();
    }

    public UserAssignedLabel getHostType()
    {
        return( this.hostType );
    }

    public void setHostType( UserAssignedLabel hostType )
    {
         // The caller's object is kept, not copied, so later changes to it alter what is encoded.
         this.hostType = hostType;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        this.hostType.xdrEncode( xdrOut );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Decoding is delegated to the label object already held, not to a new one.
        this.hostType.xdrDecode( xdrIn );
    }
}
