package zaltevo.versioned.jrpc;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An RPC client of one program and version; a subclass carries the messages.
 */
public abstract class RPCClientGeneric implements RPCMsgConstants
{
	// Seconds that call() waits for a reply
	private static final int CALL_TIMEOUT = 60;

	private static AtomicInteger nextXid = new AtomicInteger ((int) System.currentTimeMillis());

	private int program;
	private int version;

	public RPCClientGeneric (int program, int version)
	{
		this.program = program;
		this.version = version;
	}

	/**
	 * Sends the message and returns the reply.
	 */
	public abstract XDRMessageIOV transact (XDRMessageIOV request, int timeout)
		throws RPCError, IOException;

	public abstract void close()
		throws IOException;

	/**
	 * Calls the procedure with args and decodes its result into result.
	 */
	public void call (int procedure, XDRType args, XDRType result)
		throws RPCError, IOException
	{
		int xid = nextXid.incrementAndGet();
		processReplyMsg (transact (buildRequestMsg (procedure, xid, args), CALL_TIMEOUT), xid, result);
	}

	public XDRMessageIOV buildRequestMsg (int procedure, int xid, XDRType args)
		throws RPCError
	{
		RPCMsg request = new RPCMsg();
		request.setXid (xid);
		request.getBody().getMsgType().setValue (CALL);
		RPCCallMsg call = request.getBody().getCallMsg();
		call.setRpcVersion (RPC_VERSION);
		call.setProgramNo (program);
		call.setVersionNo (version);
		call.setProcedure (procedure);

		XDROutputStream outStream = new XDROutputStream();
		request.xdrEncode (outStream);
		args.xdrEncode (outStream);
		return outStream.getMessage();
	}

	/**
	 * Decodes the result of a reply that carries xid and was accepted with SUCCESS.
	 */
	public void processReplyMsg (XDRMessageIOV reply, int xid, XDRType result)
		throws RPCError
	{
		XDRInputStream inStream = new XDRInputStream (reply);
		RPCMsg msg = new RPCMsg();
		msg.xdrDecode (inStream);
		if (msg.getXid() != xid)
		{
			throw new RPCError ("Reply xid " + msg.getXid() + " does not match call xid " + xid);
		}
		if (msg.getBody().getMsgType().getValue() != REPLY)
		{
			throw new RPCError ("Message " + xid + " is not a reply");
		}
		int status = msg.getBody().getReplyMsg().getAcceptedReply().getBody().getStatus().getValue();
		if (status != RPCAcceptedStatus.SUCCESS)
		{
			throw new RPCError ("Call " + xid + " not successful, accepted status " + status);
		}
		result.xdrDecode (inStream);
	}
}
