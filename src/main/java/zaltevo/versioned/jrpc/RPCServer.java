package zaltevo.versioned.jrpc;

import zaltevo.trace.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Serves calls to one RPC program and version. A subclass answers the
 * procedures in processCall.
 */
public abstract class RPCServer implements RPCMsgConstants
{
	/**
	 * Larger than any UDP payload, so a datagram is never cut short.
	 */
	private static final int MAX_UDP_MESSAGE = 65536;

	private int program;
	private int version;

	public RPCServer (int program, int version)
	{
		this.program = program;
		this.version = version;
	}

	/**
	 * Returns the result of the procedure, or null where the program has no such procedure.
	 */
	public abstract XDRType processCall (int procedure, XDRInputStream args)
		throws RPCError;

	/**
	 * Serves the calls that arrive on the UDP port, on a daemon thread.
	 */
	public void startUDP (int port)
		throws IOException
	{
		final DatagramSocket socket = new DatagramSocket (port);
		Thread server = new Thread (() -> serveUDP (socket), "RPCServer UDP " + port);
		// A daemon thread, so the serving loop does not keep the JVM alive.
		server.setDaemon (true);
		server.start();
	}

	private void serveUDP (DatagramSocket socket)
	{
		// One buffer serves every datagram. Each request is answered before the next receive
		// writes over it.
		byte[] buffer = new byte[MAX_UDP_MESSAGE];
		while (true)
		{
			try
			{
				// A fresh packet each time, because receive shrinks a packet's length to what
				// arrived.
				DatagramPacket packet = new DatagramPacket (buffer, buffer.length);
				socket.receive (packet);
				XDRMessageIOV request = new XDRMessageIOV();
				request.addLastBuffer (buffer, packet.getLength());
				XDRMessageIOV reply = dispatch (request);
				if (reply != null)
				{
					byte[] bytes = reply.getBytes();
					socket.send (new DatagramPacket (bytes, bytes.length, packet.getSocketAddress()));
				}
			}
			catch (IOException | RPCError | RuntimeException e)
			{
				// A bad datagram is only traced and the loop goes on. A call whose credential
				// length is -1 must not stop the server.
				Trace.println (Trace.TRACE_PRINT_ERROR, "RPCServer: " + e);
			}
		}
	}

	/**
	 * Answers one call message; returns null for anything but an RPC version 2 call.
	 */
	private XDRMessageIOV dispatch (XDRMessageIOV requestIOV)
		throws RPCError
	{
		XDRInputStream inStream = new XDRInputStream (requestIOV);
		RPCMsg request = new RPCMsg();
		request.xdrDecode (inStream);
		RPCCallMsg call = request.getBody().getCallMsg();
		// Replies and calls of other RPC versions get no response at all.
		if (request.getBody().getMsgType().getValue() != CALL || call.getRpcVersion() != RPC_VERSION)
		{
			return null;
		}

		RPCMsg reply = new RPCMsg();
		// The reply carries the call's xid so the client can match it to its call.
		reply.setXid (request.getXid());
		reply.getBody().getMsgType().setValue (REPLY);
		RPCAcceptedReplyBody replyBody = reply.getBody().getReplyMsg().getAcceptedReply().getBody();
		XDRType result = null;
		if (call.getProgramNo() != program)
		{
			replyBody.getStatus().setValue (RPCAcceptedStatus.PROG_UNAVAIL);
		}
		else if (call.getVersionNo() != version)
		{
			replyBody.getStatus().setValue (RPCAcceptedStatus.PROG_MISMATCH);
			// Low and high are both the one version this server serves.
			replyBody.getVersions().setLow (version);
			replyBody.getVersions().setHigh (version);
		}
		else if ((result = processCall (call.getProcedure(), inStream)) == null)
		{
			replyBody.getStatus().setValue (RPCAcceptedStatus.PROC_UNAVAIL);
		}

		XDROutputStream outStream = new XDROutputStream();
		reply.xdrEncode (outStream);
		// Results follow the reply header only when the procedure ran.
		if (result != null)
		{
			result.xdrEncode (outStream);
		}
		return outStream.getMessage();
	}
}
