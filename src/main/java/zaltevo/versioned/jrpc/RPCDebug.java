/*
 * Writes an XDR message as a hex dump through Trace, only while the given trace component is
 * enabled.
 */
package zaltevo.versioned.jrpc;

import zaltevo.trace.Trace;

/**
 * Trace dumps of RPC messages.
 */
public class RPCDebug
{
	public static void dumpIOV (int component, XDRMessageIOV message)
	{
		Trace.printBuffer (component, "XDR message, " + message.getMessageSize() + " bytes:", message.getBytes());
	}
}
