/*
 * Wraps an authentication flavor number that is written and read as one XDR int. A new instance
 * holds 0, equal to AUTH_NONE; setValue and xdrDecode accept any int without checking it against
 * the three constants.
 */
package zaltevo.versioned.jrpc;

public class RPCAuthType implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	public RPCAuthType()
	{
	}

	public RPCAuthType (RPCAuthType that)
	{
		this.value = that.value;
	}

	public RPCAuthType (int value)
	{
		this.value = value;
	}

	public static final int        AUTH_NONE =    0;
	public static final int        AUTH_UNIX =    1;
	public static final int        AUTH_DES =     3;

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
