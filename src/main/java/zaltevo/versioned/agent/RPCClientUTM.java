/*
 * Adapts the generic RPC client to carry messages through a UTM device: the constructor opens a
 * UTMDevice from the descriptor, transact hands each XDR message to it, and close or finalize
 * releases it.
 */
package zaltevo.versioned.agent;

import zaltevo.versioned.jrpc.RPCClientGeneric;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RPCClientUTM extends RPCClientGeneric
{
    private UTMDevice  m_UTMDevice = null;
    /**
     * Timeout handed to every device transaction, 40 unless setTimeout changed it.
     */
    private int        m_Timeout   = 40;

    public RPCClientUTM(UTMDeviceDescriptor utmDeviceDescriptor, int program, int version) 
            throws RPCError, IOException
    {
        super(program, version);
        m_UTMDevice = new UTMDevice(utmDeviceDescriptor);
    }

    protected void finalize()
        throws Throwable
    {
        if (m_UTMDevice != null)
            m_UTMDevice.close();
    }

    public void setTimeout(int newTimeout) throws IOException
    {
        m_Timeout = newTimeout;
    }

    public void close()
    {
        m_UTMDevice.close();
        // Nulling lets finalize skip a second close; any later close or transact finds no device.
        m_UTMDevice = null;
    }

    public InetAddress getLocalAddress()
    {
        InetAddress localAddr = null;
        try 
        {
            localAddr = InetAddress.getLocalHost();
        } 
        catch (UnknownHostException e) 
        {
            try
            {
                // Falls back to the wildcard address; null is returned only if both lookups fail.
                localAddr = InetAddress.getByName("0.0.0.0");
            }
            catch (UnknownHostException ex)
            {
                // no address available, return null
            }
        }
        return localAddr;
    }

    public InetAddress getDestinationIP()
    {
        // There is no IP destination, because messages go through the UTM device in transact.
        return null;
    }

    public XDRMessageIOV transact(XDRMessageIOV arg, int timeout) throws RPCError, IOException
    {
        return m_UTMDevice.doUTMTransaction(arg, m_Timeout);
    }
}
