package zaltevo.versioned.jrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * An RPC client over TCP. It connects on its first transaction and keeps that
 * connection for the calls after it, until a transaction fails.
 */
public class RPCClientTCP extends RPCClientGeneric
{
	private InetAddress address;
	private int port;
	private TCPChannel channel = null;

	public RPCClientTCP (InetAddress address, int program, int version, int port)
	{
		super (program, version);
		this.address = address;
		this.port = port;
	}

	public XDRMessageIOV transact (XDRMessageIOV request, int timeout)
		throws RPCError, IOException
	{
		// The connection is made on the first transaction. After a failure channel is null again,
		// so the next transaction reconnects.
		if (channel == null)
		{
			channel = new TCPChannel (new Socket (address, port));
		}
		try
		{
			channel.setTimeout (timeout);
			channel.sendMsg (request);
			return channel.receiveMsg();
		}
		catch (IOException e)
		{
			// Drops the connection so a half-read reply is never taken as the answer to a later
			// call.
			close();
			throw e;
		}
	}

	public void close()
		throws IOException
	{
		if (channel != null)
		{
			channel.close();
			// Clearing it lets close run twice and lets transact reconnect.
			channel = null;
		}
	}
}
