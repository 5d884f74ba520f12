/*
 * Encodes and decodes an RPC message as the transaction id, one XDR integer, followed by the body,
 * which chooses call or reply by its message type.
 */
package zaltevo.versioned.jrpc;

/**
 * An ONC RPC message: transaction id and a call or reply body.
 */
public class RPCMsg implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	private    int xid;
	public int getXid()
	{
		return xid;
	}
	public void setXid (int xid)
	{
		this.xid = xid;
	}

	private RPCMsgBody body = new RPCMsgBody();
	public RPCMsgBody getBody()
	{
		return body;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		outStream.putInt (xid);
		body.xdrEncode (outStream);
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		xid = inStream.getInt();
		// The xid comes first on the wire, so processReplyMsg can match it against the call's xid
		// before looking at the body.
		body.xdrDecode (inStream);
	}
}
