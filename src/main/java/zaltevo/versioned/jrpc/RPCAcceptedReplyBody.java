/*
 * Holds an accepted reply's status and a version range; the status is always encoded first, and
 * the range is written only when the status is PROG_MISMATCH. Decoding mirrors this, so for any
 * other status the versions object keeps its earlier values. SYMbolAgent's verifyHeader fills the
 * range with 1 and 1 before setting that status. The copy constructor shares the status and
 * versions objects.
 */
package zaltevo.versioned.jrpc;

public class RPCAcceptedReplyBody implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	public RPCAcceptedReplyBody()
	{
	}

	public RPCAcceptedReplyBody (RPCAcceptedReplyBody that)
	{
		this.status = that.status;
		this.versions = that.versions;
	}

	private RPCAcceptedStatus status = new RPCAcceptedStatus();
	public RPCAcceptedStatus getStatus()
	{
		return status;
	}
	public void setStatus (RPCAcceptedStatus status)
	{
		this.status = status;
	}

	private RPCVersionRange versions = new RPCVersionRange();
	public RPCVersionRange getVersions()
	{
		return versions;
	}
	public void setVersions (RPCVersionRange versions)
	{
		this.versions = versions;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		status.xdrEncode (outStream);

		// The version range follows only on a program version mismatch
		switch (status.getValue())
		{
			case RPCAcceptedStatus.PROG_MISMATCH:
			versions.xdrEncode (outStream);
			break;

			default:
			break;
		}
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		status.xdrDecode (inStream);

		switch (status.getValue())
		{
			case RPCAcceptedStatus.PROG_MISMATCH:
			versions.xdrDecode (inStream);
			break;

			default:
			break;
		}
	}
}
