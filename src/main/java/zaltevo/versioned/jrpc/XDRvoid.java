/*
 * Stands for an empty argument or result: encoding writes no bytes and decoding consumes none, so
 * the stream position is left unchanged.
 */
package zaltevo.versioned.jrpc;

/**
 * The XDR void: no data.
 */
public class XDRvoid implements XDRType
{
	private static final long serialVersionUID = 1L;

	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
	}
}
