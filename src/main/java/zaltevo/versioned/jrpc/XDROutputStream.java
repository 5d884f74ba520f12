package zaltevo.versioned.jrpc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes XDR (RFC 4506) items into a message.
 */
public class XDROutputStream
{
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void putInt (int value)
	{
		bytes.write (value >>> 24);
		bytes.write (value >>> 16);
		bytes.write (value >>> 8);
		bytes.write (value);
	}

	public void putBoolean (boolean value)
	{
		putInt (value ? 1 : 0);
	}

	/**
	 * Variable-length opaque data: its length, the bytes, and padding to four bytes.
	 */
	public void putOpaque (byte[] value)
	{
		putInt (value.length);
		bytes.write (value, 0, value.length);
		for (int pad = value.length; pad % 4 != 0; pad++)
		{
			bytes.write (0);
		}
	}

	public void putString (String value)
	{
		putOpaque (value.getBytes (StandardCharsets.UTF_8));
	}

	public XDRMessageIOV getMessage()
	{
		XDRMessageIOV message = new XDRMessageIOV();
		message.addLastBuffer (bytes.toByteArray(), bytes.size());
		return message;
	}
}
