/*
 * Holds fixed version and build-time strings, returned unchanged by two static getters.
 */
package zaltevo.versioned.agent;

public class VersionStamp
{
    private static String   m_Version   = "11.25.0A06.0003";
    private static String   m_BuildTime = "Mon Feb 22 15:14:46 CST 2016";

    public static String getVersion()
    {
        return m_Version;
    }

    public static String getBuildTime()
    {
        return m_BuildTime;
    }
}
