/*
 * Holds the accept status of an RPC reply as a bare int, written and read as one four-byte XDR
 * integer. RPCClientGeneric.processReplyMsg refuses any reply whose status is not SUCCESS.
 */
package zaltevo.versioned.jrpc;

/**
 * The status of an accepted RPC reply.
 */
public class RPCAcceptedStatus implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	public static final int        SUCCESS =         0;
	public static final int        PROG_UNAVAIL =    1;
	public static final int        PROG_MISMATCH =   2;
	public static final int        PROC_UNAVAIL =    3;

	private int value;
	public int getValue()
	{
		return value;
	}
	public void setValue (int value)
	{
		this.value = value;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		outStream.putInt (value);
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		// Any int is accepted here, including codes above PROC_UNAVAIL; the check is left to the
		// caller.
		value = inStream.getInt();
	}
}
