/*
 * Encodes or decodes the message type and then only the branch it selects, call or reply; the
 * other branch object is kept but neither written nor read.
 */
package zaltevo.versioned.jrpc;

/**
 * The body of an RPC message: a call or a reply, by message type.
 */
public class RPCMsgBody implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	private RPCMsgType msgType = new RPCMsgType();
	public RPCMsgType getMsgType()
	{
		return msgType;
	}

	private RPCCallMsg callMsg = new RPCCallMsg();
	public RPCCallMsg getCallMsg()
	{
		return callMsg;
	}

	private RPCReplyMsg replyMsg = new RPCReplyMsg();
	public RPCReplyMsg getReplyMsg()
	{
		return replyMsg;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		msgType.xdrEncode (outStream);

		// Any type other than CALL is encoded as a reply; a type left at its default of 0 encodes
		// as a call.
		switch (msgType.getValue())
		{
			case CALL:
			callMsg.xdrEncode (outStream);
			break;

			default:
			replyMsg.xdrEncode (outStream);
			break;
		}
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		msgType.xdrDecode (inStream);

		switch (msgType.getValue())
		{
			case CALL:
			callMsg.xdrDecode (inStream);
			break;

			case REPLY:
			replyMsg.xdrDecode (inStream);
			break;

			// Decoding is stricter than encoding: a type that is neither CALL nor REPLY, such as
			// 2, fails with RPCError.
			default:
			throw new RPCError ("Unknown RPC message type " + msgType.getValue());
		}
	}
}
