/*
 * Pairs one controller of a storage array with the array's identifier and the descriptor of the
 * UTM LUN that reaches it; the three values are set once by the constructor and only read back
 * afterwards, since the class has no setters.
 */
package zaltevo.versioned.agent;

import zaltevo.versioned.symbol.ControllerRef;
import zaltevo.versioned.symbol.SAIdentifier;

/**
 * Maps a controller of a storage array to a UTM LUN through which it is reached.
 */
public class ControllerDeviceMap
{
    private ControllerRef       m_ControllerRef;
    private SAIdentifier        m_SaId;
    private UTMDeviceDescriptor m_UTMDeviceDescriptor;

    /**
     * Arguments are stored as given, with no null checks, so a getter returns null if null was
     * passed here.
     */
    public ControllerDeviceMap(ControllerRef controllerRef, SAIdentifier saId, UTMDeviceDescriptor utmDeviceDescriptor)
    {
        m_ControllerRef = controllerRef;
        m_SaId = saId;
        m_UTMDeviceDescriptor = utmDeviceDescriptor;
    }

    public ControllerRef getControllerRef()
    {
        return m_ControllerRef;
    }

    public SAIdentifier getSaId()
    {
        return m_SaId;
    }

    public UTMDeviceDescriptor getUTMDeviceDescriptor()
    {
        return m_UTMDeviceDescriptor;
    }
}
