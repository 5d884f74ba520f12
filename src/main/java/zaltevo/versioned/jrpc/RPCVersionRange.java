/*
 * Encodes the lowest and then the highest supported program version as two XDR integers; decoding
 * reads them back in the same order.
 */
package zaltevo.versioned.jrpc;

/**
 * The lowest and highest program versions a server supports.
 */
public class RPCVersionRange implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	private    int low;
	public void setLow (int low)
	{
		this.low = low;
	}

	private    int high;
	public void setHigh (int high)
	{
		this.high = high;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		outStream.putInt (low);
		outStream.putInt (high);
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		// Both values are taken as read, with no check that low is at most high.
		low = inStream.getInt();
		high = inStream.getInt();
	}
}
