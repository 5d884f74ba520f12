/*
 * Carries a SYMbol procedure's integer return code and moves it on an XDR stream as a single int,
 * so the encoding and decoding sides must agree on just this one field.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  The return code of a SYMbol procedure.
 */
public class ReturnCode implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** RETCODE_OK (1) The procedure succeeded. */
    public static final int RETCODE_OK = 1;

    /**
     * Stays 0 after the no-argument constructor, which is not RETCODE_OK, until it is set or
     * decoded.
     */
    private int value;

    public ReturnCode()
    {
        super();
    }

    public ReturnCode( int value )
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
        this.value = xdrIn.getInt();
    }
}
