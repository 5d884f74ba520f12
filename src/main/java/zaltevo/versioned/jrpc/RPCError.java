package zaltevo.versioned.jrpc;

/**
 * Thrown when an RPC message cannot be encoded, decoded or accepted.
 */
public class RPCError extends Exception
{
	private static final long serialVersionUID = 1L;

	public RPCError (String message)
	{
		super (message);
	}
}
