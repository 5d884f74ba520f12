/*
 * Decodes XDR items by reading big-endian four-byte words from one flat copy of the message, taken
 * from the IOV at construction; position only moves forward, and need() guards every read so a
 * short or malformed message raises RPCError instead of an array index error.
 */
package zaltevo.versioned.jrpc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Decodes XDR (RFC 4506) items from a message.
 */
public class XDRInputStream
{
	private byte[] message;
	private int position = 0;

	public XDRInputStream (XDRMessageIOV iov)
	{
		message = iov.getBytes();
	}

	private void need (int length)
		throws RPCError
	{
		// A negative length, such as a length word of all ones read by getOpaque, is refused here
		// before it can reach copyOfRange.
		if (length < 0 || message.length - position < length)
		{
			throw new RPCError ("XDR message ends early at byte " + position);
		}
	}

	public int getInt()
		throws RPCError
	{
		need (4);
		int value = 0;
		for (int i = 0; i < 4; i++)
		{
			value = (value << 8) | (message[position++] & 0xff);
		}
		return value;
	}

	public boolean getBoolean()
		throws RPCError
	{
		return getInt() != 0;
	}

	public byte[] getOpaque()
		throws RPCError
	{
		int length = getInt();
		need (length);
		// This second check covers the padding: a 5-byte opaque takes (5 + 3) & ~3 = 8 bytes, so
		// eight must remain after the length word.
		need ((length + 3) & ~3);
		byte[] value = Arrays.copyOfRange (message, position, position + length);
		position += (length + 3) & ~3;
		return value;
	}

	public String getString()
		throws RPCError
	{
		return new String (getOpaque(), StandardCharsets.UTF_8);
	}
}
