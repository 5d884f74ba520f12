package zaltevo.versioned.jrpc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Carries RPC messages over a TCP connection with RPC record marking: each
 * fragment is preceded by its length, the high bit set on the last fragment.
 */
public class TCPChannel
{
	private static final int LAST_FRAGMENT = 0x80000000;

	private Socket socket;
	private DataInputStream inStream;
	private DataOutputStream outStream;

	public TCPChannel (Socket socket)
		throws IOException
	{
		this.socket = socket;
		inStream = new DataInputStream (socket.getInputStream());
		outStream = new DataOutputStream (socket.getOutputStream());
	}

	public void setTimeout (int seconds)
		throws IOException
	{
		socket.setSoTimeout (seconds * 1000);
	}

	/**
	 * Receives one record; the end of the stream is an EOFException.
	 */
	public XDRMessageIOV receiveMsg()
		throws IOException
	{
		XDRMessageIOV message = new XDRMessageIOV();
		int header;
		do
		{
			header = inStream.readInt();
			byte[] fragment = new byte[header & ~LAST_FRAGMENT];
			inStream.readFully (fragment);
			message.addFullBuffer (fragment);
		}
		while ((header & LAST_FRAGMENT) == 0);
		return message;
	}

	/**
	 * Sends the message as one record of a single fragment.
	 */
	public void sendMsg (XDRMessageIOV message)
		throws IOException
	{
		byte[] bytes = message.getBytes();
		outStream.writeInt (LAST_FRAGMENT | bytes.length);
		outStream.write (bytes);
		outStream.flush();
	}

	public void close()
		throws IOException
	{
		socket.close();
	}
}
