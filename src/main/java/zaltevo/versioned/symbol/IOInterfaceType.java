/*
 * Holds an I/O interface type code as one int, encoded as a four-byte XDR integer; the named
 * constants give the Fibre Channel, SAS and iSCSI codes.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  The type of an I/O interface.
 */
public class IOInterfaceType implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** IO_IF_FC (2) Fibre Channel. */
    public static final int IO_IF_FC = 2;

    /** IO_IF_SAS (4) Serial attached SCSI. */
    public static final int IO_IF_SAS = 4;

    /** IO_IF_ISCSI (5) iSCSI. */
    public static final int IO_IF_ISCSI = 5;

    /**
     * A value outside the constants is kept and encoded as it is. The no-argument constructor
     * leaves it at 0, which matches none of them.
     */
    private int value;

    public IOInterfaceType()
    {
        super();
    }

    public IOInterfaceType( int value )
    {
        super();
        this.value = value;
    }

    public int getValue()
    {
        return( this.value );
    }

    public void setValue( int value )
    {
         this.value = value;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        xdrOut.putInt( this.value );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // The int is taken as read, for example 5 for iSCSI, without being checked against the
        // constants.
        this.value = xdrIn.getInt();
    }
}
