/*
 * Holds the event type and device name for one device event. The copy constructor copies the name
 * string only when it is present. toString omits the name when it is null, giving for example
 * "(EventType:2)" or "(EventType:2, Device Name:sda)".
 */
package zaltevo.versioned.agent;

//-----------------------------------------------------------------------------------
// This class basically holds the device event notification data.

class DeviceNotificationData
{
    int m_EventType;
    String m_DeviceName;
    DeviceNotificationData(int eventType, String deviceName)
    {
        m_DeviceName = deviceName;
        m_EventType = eventType;
    }
    DeviceNotificationData(DeviceNotificationData devNotifData)
    {
        if(null != devNotifData.m_DeviceName) {
            m_DeviceName = new String(devNotifData.m_DeviceName);
        }
        m_EventType = devNotifData.m_EventType;
    }
    public String toString()
    {
        String devNotifDataStr = "(EventType:" + m_EventType;
        if (null == m_DeviceName) {
            devNotifDataStr += ")";
        } else {
            devNotifDataStr += ", " + "Device Name:" + m_DeviceName + ")";
        }
        return devNotifDataStr;
    }
}
