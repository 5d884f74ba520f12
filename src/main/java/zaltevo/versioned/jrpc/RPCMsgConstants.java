package zaltevo.versioned.jrpc;

/**
 * Constants of ONC RPC version 2 (RFC 5531).
 */
public interface RPCMsgConstants
{
	public static final int        RPC_VERSION =    2;

	// msg_type
	public static final int        CALL =           0;
	public static final int        REPLY =          1;

	// reply_stat
	public static final int        MSG_ACCEPTED =   0;
}
