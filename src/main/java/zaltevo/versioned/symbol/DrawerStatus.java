package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  Drawer status - The return code indicating drawer status.
  <br/>
  <b>Enum values:</b>
  <br/>
  DRAWER_STAT_UNKNOWN (0) The status of the drawer is not known.
  <br/>
  DRAWER_STAT_OPTIMAL (1) The state of the drawer is optimal.
  <br/>
  DRAWER_STAT_FAILED (2) The drawer has failed.
  <br/>
  DRAWER_STAT_OPENED (3) The drawer is opened.
  <br/>
  DRAWER_STAT_REMOVED (4) The drawer has been removed.
  <br/>
  DRAWER_STAT_DEGRADED (5) The drawer is degraded.
  <br/>
 */
public class DrawerStatus implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** DRAWER_STAT_UNKNOWN (0) The status of the drawer is not known. */
    public static final int DRAWER_STAT_UNKNOWN = 0;

    /** DRAWER_STAT_OPTIMAL (1) The state of the drawer is optimal. */
    public static final int DRAWER_STAT_OPTIMAL = 1;

    /** DRAWER_STAT_FAILED (2) The drawer has failed. */
    public static final int DRAWER_STAT_FAILED = 2;

    /** DRAWER_STAT_OPENED (3) The drawer is opened. */
    public static final int DRAWER_STAT_OPENED = 3;

    /** DRAWER_STAT_REMOVED (4) The drawer has been removed. */
    public static final int DRAWER_STAT_REMOVED = 4;

    /** DRAWER_STAT_DEGRADED (5) The drawer is degraded. */
    public static final int DRAWER_STAT_DEGRADED = 5;

    /** DRAWER_STAT_INVALID (6) */
    public static final int DRAWER_STAT_INVALID = 6;

    private int value;

    public DrawerStatus(                    
                    )
    {
        // The value field stays 0, which reads as DRAWER_STAT_UNKNOWN until set or decoded.
        super();
    }

    public DrawerStatus(                          
                         DrawerStatus that
                    )
    {
        super();
        // Throws NullPointerException if that is null.
        this.value = that.value;
    }

    public DrawerStatus(                     
                         int value
                    )
    {
        super();
        // Any int is accepted here, including ones with no named constant.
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
        // Writes the code as one 4-byte XDR int; xdrDecode must read exactly one int to stay in
        // step with the stream.
        xdrOut.putInt( this.value );
    }

    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        // Stores whatever int arrives without checking it against the codes above, so a peer may
        // deliver values outside 0 to 6.
        this.value = xdrIn.getInt();
    }
}
