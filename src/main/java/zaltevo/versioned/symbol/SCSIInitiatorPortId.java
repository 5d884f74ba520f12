/*
 * Holds one host initiator port as an XDR discriminated union: the interface type is written first
 * and picks which of three port fields, if any, follows it. All three fields exist side by side,
 * but xdrEncode and xdrDecode handle only the one the type selects, so the others are neither sent
 * nor changed. Callers set the type and the matching field before encoding, and after decoding
 * read the field the type names.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  A host's SCSI initiator port: a union on the I/O interface type.
  <br/>
  IO_IF_FC (2) portName, IO_IF_SAS (4) sasPortName, IO_IF_ISCSI (5) iscsiPortName;
  other types carry no data.
 */
public class SCSIInitiatorPortId implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The type of the port's interface: the union's discriminant. */
    private IOInterfaceType ioInterfaceType = new IOInterfaceType();

    /** The Fibre Channel port name. */
    private byte[] portName = new byte[0];

    /** The SAS port address. */
    private SasAddress sasPortName = new SasAddress();

    /** The iSCSI port. */
    private IscsiInitiatorPortId iscsiPortName = new IscsiInitiatorPortId();

    public SCSIInitiatorPortId()
    {
        super();
    }

    public IOInterfaceType getIoInterfaceType()
    {
        return( this.ioInterfaceType );
    }

    public void setIoInterfaceType( IOInterfaceType ioInterfaceType )
    {
         this.ioInterfaceType = ioInterfaceType;
    }

    public byte[] getPortName()
    {
        return( this.portName );
    }

    public void setPortName( byte[] portName )
    {
         this.portName = portName;
    }

    public SasAddress getSasPortName()
    {
        return( this.sasPortName );
    }

    public void setSasPortName( SasAddress sasPortName )
    {
         this.sasPortName = sasPortName;
    }

    public IscsiInitiatorPortId getIscsiPortName()
    {
        return( this.iscsiPortName );
    }

    public void setIscsiPortName( IscsiInitiatorPortId iscsiPortName )
    {
         this.iscsiPortName = iscsiPortName;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        this.ioInterfaceType.xdrEncode( xdrOut );
        // Example: with IO_IF_SAS only the SAS address follows the type, so a portName that was
        // also set is silently dropped; a type outside the three cases sends the type alone.
        switch ( this.ioInterfaceType.getValue() )
        {
            case IOInterfaceType.IO_IF_FC:
                xdrOut.putOpaque( this.portName );
                break;
            case IOInterfaceType.IO_IF_SAS:
                this.sasPortName.xdrEncode( xdrOut );
                break;
            case IOInterfaceType.IO_IF_ISCSI:
                this.iscsiPortName.xdrEncode( xdrOut );
                break;
            default:
                break;
        }
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // The type must be read first, because its value decides which bytes that follow belong to
        // this port.
        this.ioInterfaceType.xdrDecode( xdrIn );
        switch ( this.ioInterfaceType.getValue() )
        {
            case IOInterfaceType.IO_IF_FC:
                // The Fibre Channel name gets a new array, while the SAS and iSCSI cases below
                // decode into their existing objects.
                this.portName = xdrIn.getOpaque();
                break;
            case IOInterfaceType.IO_IF_SAS:
                this.sasPortName.xdrDecode( xdrIn );
                break;
            case IOInterfaceType.IO_IF_ISCSI:
                this.iscsiPortName.xdrDecode( xdrIn );
                break;
            // Reads nothing more, leaving the following bytes for the caller's next value.
            default:
                break;
        }
    }
}
