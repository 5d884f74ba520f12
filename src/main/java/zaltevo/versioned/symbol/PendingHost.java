/*
 * Describes a host to be defined: its label, a host type string and a counted list of initiator
 * ports, encoded in that order. xdrDecode reads the same layout and rebuilds the port array from
 * the count it reads before the entries.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  A host to be defined on the storage array, with its ports.
 */
public class PendingHost implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The host's name. */
    private UserAssignedLabel hostLabel = new UserAssignedLabel();

    /** The host type. */
    private String hostType = "";

    /** The host's initiator ports. */
    private SCSIInitiatorPortId[] hostPortId = new SCSIInitiatorPortId[0];

    public PendingHost()
    {
        super();
    }

    public UserAssignedLabel getHostLabel()
    {
        return( this.hostLabel );
    }

    public void setHostLabel( UserAssignedLabel hostLabel )
    {
         this.hostLabel = hostLabel;
    }

    public String getHostType()
    {
        return( this.hostType );
    }

    public void setHostType( String hostType )
    {
         // The host type is written with putString, as UTF-8 opaque data, so a null type fails
         // with a NullPointerException when encoded.
         this.hostType = hostType;
    }

    public SCSIInitiatorPortId[] getHostPortId()
    {
        return( this.hostPortId );
    }

    public void setHostPortId( SCSIInitiatorPortId[] hostPortId )
    {
         this.hostPortId = hostPortId;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        this.hostLabel.xdrEncode( xdrOut );
        xdrOut.putString( this.hostType );
        // The port count comes before the ports; with two ports the output is the label, the type,
        // the int 2, then both SCSIInitiatorPortId encodings.
        xdrOut.putInt( this.hostPortId.length );
        for ( int i = 0; i < this.hostPortId.length; i++ )
        {
            this.hostPortId[i].xdrEncode( xdrOut );
        }
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        this.hostLabel.xdrDecode( xdrIn );
        this.hostType = xdrIn.getString();
        // The array length comes from the count on the wire, and each slot gets a new
        // SCSIInitiatorPortId before it is decoded into.
        this.hostPortId = new SCSIInitiatorPortId[xdrIn.getInt()];
        for ( int i = 0; i < this.hostPortId.length; i++ )
        {
            this.hostPortId[i] = new SCSIInitiatorPortId();
            this.hostPortId[i].xdrDecode( xdrIn );
        }
    }
}
