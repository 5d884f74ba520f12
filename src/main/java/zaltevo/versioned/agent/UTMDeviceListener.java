package zaltevo.versioned.agent;

/**
 * Told by the AgentServer when a UTM LUN is added or removed.
 */
public interface UTMDeviceListener
{
    /**
     * @param utmDeviceDescriptor the UTM LUN
     * @param changeType          AgentServer.DEVICE_ADD_EVENT or AgentServer.DEVICE_REMOVE_EVENT
     */
    public void deviceChange(UTMDeviceDescriptor utmDeviceDescriptor, int changeType);
}
