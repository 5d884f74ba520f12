/*
 * Models the accepted-reply part of an RPC reply as a verifier followed by a body; encoding and
 * decoding both visit the verifier first and then the body, matching the wire order. The copy
 * constructor shares the same verifier and body objects instead of creating new ones.
 */
package zaltevo.versioned.jrpc;

public class RPCAcceptedReply implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	public RPCAcceptedReply()
	{
	}

	public RPCAcceptedReply (RPCAcceptedReply that)
	{
		this.verifier = that.verifier;
		this.body = that.body;
	}

	private RPCOpaqueAuth verifier = new RPCOpaqueAuth();
	public RPCOpaqueAuth getVerifier()
	{
		return verifier;
	}
	public void setVerifier (RPCOpaqueAuth verifier)
	{
		this.verifier = verifier;
	}

	private RPCAcceptedReplyBody body = new RPCAcceptedReplyBody();
	public RPCAcceptedReplyBody getBody()
	{
		return body;
	}
	public void setBody (RPCAcceptedReplyBody body)
	{
		this.body = body;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		verifier.xdrEncode (outStream);
		body.xdrEncode (outStream);
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		verifier.xdrDecode (inStream);
		body.xdrDecode (inStream);
	}
}
