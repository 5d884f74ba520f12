/*
 * Identifies an iSCSI initiator port by node name and session id, encoded as those two XDR items
 * back to back, name first.
 */
package zaltevo.versioned.symbol;

import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;

/**
  An iSCSI initiator port: node name and session id.
 */
public class IscsiInitiatorPortId implements XDRType, SYMbolAPIConstants
{
    private static final long serialVersionUID = 1L;

    /** The initiator node name. */
    private IscsiName initiatorNodeName = new IscsiName();

    /** The initiator session id. */
    private IscsiSessionId initiatorSessionId = new IscsiSessionId();

    public IscsiInitiatorPortId()
    {
        super();
    }

    /**
     * The getters hand back the held objects, not copies, so a caller that modifies them changes
     * the encoded port.
     */
    public IscsiName getInitiatorNodeName()
    {
        return( this.initiatorNodeName );
    }

    public void setInitiatorNodeName( IscsiName initiatorNodeName )
    {
         this.initiatorNodeName = initiatorNodeName;
    }

    public IscsiSessionId getInitiatorSessionId()
    {
        return( this.initiatorSessionId );
    }

    /**
     * A replacement takes effect at the next encode; it must not be null, since encoding calls it
     * directly.
     */
    public void setInitiatorSessionId( IscsiSessionId initiatorSessionId )
    {
         this.initiatorSessionId = initiatorSessionId;
    }

    public void xdrEncode( XDROutputStream xdrOut ) throws RPCError
    {
        this.initiatorNodeName.xdrEncode( xdrOut );
        this.initiatorSessionId.xdrEncode( xdrOut );
    }

    /**
     * The decode order must mirror xdrEncode; reading the session id first would misalign every
     * field after it.
     */
    public void xdrDecode( XDRInputStream xdrIn ) throws RPCError
    {
        this.initiatorNodeName.xdrDecode( xdrIn );
        this.initiatorSessionId.xdrDecode( xdrIn );
    }
}
