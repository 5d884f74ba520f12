package zaltevo.versioned.agent;

/**
 * Describes a UTM LUN: its device name, the block that hands out UTM tokens
 * and the most blocks one I/O may move.
 */
public class UTMDeviceDescriptor
{
    private String m_UTMDeviceName;
    private int    m_UTMTokenLBA;
    private int    m_MaxIOBlocks;

    public UTMDeviceDescriptor(String utmDeviceName, int utmTokenLBA, int maxIOBlocks)
    {
        m_UTMDeviceName = utmDeviceName;
        m_UTMTokenLBA = utmTokenLBA;
        m_MaxIOBlocks = maxIOBlocks;
    }

    public String getUTMDeviceName()
    {
        return m_UTMDeviceName;
    }

    public int getUTMTokenLBA()
    {
        return m_UTMTokenLBA;
    }

    public int getMaxIOBlocks()
    {
        return m_MaxIOBlocks;
    }

    /**
     * True when other describes the same UTM LUN the same way.
     */
    public boolean isEqual(UTMDeviceDescriptor other)
    {
        return other != null
               && m_UTMDeviceName.equals(other.m_UTMDeviceName)
               && m_UTMTokenLBA == other.m_UTMTokenLBA
               && m_MaxIOBlocks == other.m_MaxIOBlocks;
    }
}
