/*
 * Holds the RPC message type as a bare int, CALL or REPLY, encoded as one four-byte XDR integer; a
 * new instance starts at 0, which is CALL.
 */
package zaltevo.versioned.jrpc;

/**
 * The RPC message type: CALL (0) or REPLY (1).
 */
public class RPCMsgType implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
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
		value = inStream.getInt();
	}
}
