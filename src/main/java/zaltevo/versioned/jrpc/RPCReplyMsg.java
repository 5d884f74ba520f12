package zaltevo.versioned.jrpc;

/**
 * The body of an RPC reply. Only an accepted reply carries results; a denied
 * reply is refused with an RPCError when it is decoded.
 */
public class RPCReplyMsg implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	private    int replyStatus = MSG_ACCEPTED;

	private RPCAcceptedReply acceptedReply = new RPCAcceptedReply();
	public RPCAcceptedReply getAcceptedReply()
	{
		return acceptedReply;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		outStream.putInt (replyStatus);
		acceptedReply.xdrEncode (outStream);
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		replyStatus = inStream.getInt();
		if (replyStatus != MSG_ACCEPTED)
		{
			throw new RPCError ("RPC reply denied, reply status " + replyStatus);
		}
		acceptedReply.xdrDecode (inStream);
	}
}
