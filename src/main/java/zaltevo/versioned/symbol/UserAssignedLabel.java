/*
 * Holds a user label as UTF-16BE bytes and moves it on an XDR stream as one opaque value; the
 * bytes go unchanged, so callers convert text themselves, as UnicodeTranslator does.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  A label given by the user, in UTF-16BE.
 */
public class UserAssignedLabel implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The label's UTF-16BE bytes. */
    private byte[] value = new byte[0];

    public UserAssignedLabel()
    {
        super();
    }

    public byte[] getValue()
    {
        return( this.value );
    }

    public void setValue( byte[] value )
    {
         this.value = value;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        xdrOut.putOpaque( this.value );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Replaces the array, so one taken earlier from getValue keeps the old label.
        this.value = xdrIn.getOpaque();
    }
}
