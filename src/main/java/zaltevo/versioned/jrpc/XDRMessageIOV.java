package zaltevo.versioned.jrpc;

import java.util.Vector;

/**
 * An XDR message held as a list of byte buffers, each full but the last.
 */
public class XDRMessageIOV
{
	private Vector<byte[]> buffers = new Vector<byte[]>();
	private int lastLength = 0;
	private int messageSize = 0;

	public int getMessageSize()
	{
		return messageSize;
	}

	public byte[] getBuffer (int index)
	{
		return buffers.elementAt (index);
	}

	public void addFullBuffer (byte[] buffer)
	{
		addLastBuffer (buffer, buffer.length);
	}

	/**
	 * Adds a buffer of which only the first validLength bytes belong to the message.
	 */
	public void addLastBuffer (byte[] buffer, int validLength)
	{
		buffers.addElement (buffer);
		lastLength = validLength;
		messageSize += validLength;
	}

	/**
	 * Returns the whole message as one array.
	 */
	public byte[] getBytes()
	{
		byte[] message = new byte[messageSize];
		int position = 0;
		for (int i = 0; i < buffers.size(); i++)
		{
			int length = (i == buffers.size() - 1) ? lastLength : buffers.elementAt (i).length;
			System.arraycopy (buffers.elementAt (i), 0, message, position, length);
			position += length;
		}
		return message;
	}
}
