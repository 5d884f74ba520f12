package zaltevo.versioned.jrpc;

import java.io.Serializable;

/**
 * A type with an XDR (RFC 4506) encoding.
 */
public interface XDRType extends Serializable
{
	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError;

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError;
}
