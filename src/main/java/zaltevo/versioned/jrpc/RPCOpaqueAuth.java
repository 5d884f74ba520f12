/*
 * Encodes an RPC credential or verifier as its flavor followed by a length-prefixed opaque body,
 * padded to a multiple of four bytes.
 */
package zaltevo.versioned.jrpc;

/**
 * An RPC credential or verifier: its flavor and opaque body.
 */
public class RPCOpaqueAuth implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	private RPCAuthType flavor = new RPCAuthType (RPCAuthType.AUTH_NONE);

	/**
	 * With the default empty body, only the flavor and a zero length are written, with no padding.
	 */
	private byte[] body = new byte[0];


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		flavor.xdrEncode (outStream);
		outStream.putOpaque (body);
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		flavor.xdrDecode (inStream);
		body = inStream.getOpaque();
	}
}
