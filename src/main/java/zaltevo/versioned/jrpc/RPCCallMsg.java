/*
 * Represents the call part of an RPC message: four ints (RPC version, program number, program
 * version, procedure) followed by a credential and a verifier. xdrEncode and xdrDecode walk the
 * fields in the same fixed order. SYMbolAgent reads rpcVersion, programNo and versionNo to
 * validate a request and dispatches on procedure. Decoding stops right after the verifier, so the
 * procedure's arguments can be read next from the same stream.
 */
package zaltevo.versioned.jrpc;

public class RPCCallMsg implements XDRType, RPCMsgConstants
{
	private static final long serialVersionUID = 1L;
	
	public RPCCallMsg()
	{
	}

	/**
	 * Copies the four ints but shares the credential and verifier objects with the source message.
	 */
	public RPCCallMsg (RPCCallMsg that)
	{
		this.rpcVersion = that.rpcVersion;
		this.programNo = that.programNo;
		this.versionNo = that.versionNo;
		this.procedure = that.procedure;
		this.credential = that.credential;
		this.verifier = that.verifier;
	}

	private    int rpcVersion;
	public int getRpcVersion()
	{
		return rpcVersion;
	}
	public void setRpcVersion (int rpcVersion)
	{
		this.rpcVersion = rpcVersion;
	}

	private    int programNo;
	public int getProgramNo()
	{
		return programNo;
	}
	public void setProgramNo (int programNo)
	{
		this.programNo = programNo;
	}

	private    int versionNo;
	public int getVersionNo()
	{
		return versionNo;
	}
	public void setVersionNo (int versionNo)
	{
		this.versionNo = versionNo;
	}

	private    int procedure;
	public int getProcedure()
	{
		return procedure;
	}
	public void setProcedure (int procedure)
	{
		this.procedure = procedure;
	}

	private RPCOpaqueAuth credential = new RPCOpaqueAuth();
	public RPCOpaqueAuth getCredential()
	{
		return credential;
	}
	public void setCredential (RPCOpaqueAuth credential)
	{
		this.credential = credential;
	}

	private RPCOpaqueAuth verifier = new RPCOpaqueAuth();
	public RPCOpaqueAuth getVerifier()
	{
		return verifier;
	}
	public void setVerifier (RPCOpaqueAuth verifier)
	{
		this.verifier = verifier;
	}


	public void xdrEncode (XDROutputStream    outStream)
		throws RPCError
	{
		outStream.putInt (rpcVersion);
		outStream.putInt (programNo);
		outStream.putInt (versionNo);
		outStream.putInt (procedure);
		credential.xdrEncode (outStream);
		verifier.xdrEncode (outStream);
	}

	public void xdrDecode (XDRInputStream    inStream)
		throws RPCError
	{
		rpcVersion = inStream.getInt();
		programNo = inStream.getInt();
		versionNo = inStream.getInt();
		procedure = inStream.getInt();
		credential.xdrDecode (inStream);
		verifier.xdrDecode (inStream);
	}
}
