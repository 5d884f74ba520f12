/*
 * Gathers the local host's name and host type from a UTMDevice when constructed and exposes them
 * through getters. All four fields are static, so every instance shares them and each construction
 * replaces the values seen through earlier instances. A host type given on the command line
 * replaces the detected one, and the override is reported to the system log and the trace.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.symbol.UnicodeTranslator;
import zaltevo.versioned.symbol.UserAssignedLabel;

import java.security.NoSuchAlgorithmException;
import java.util.Set;

public class HCAHost
{
    private static UTMDevice m_HostInterface;
    private static UserAssignedLabel m_HostName;
    private static String m_HostType;
    private static String m_HostNameString;

    public HCAHost(Set<String> installedHostTypes)
            throws NoSuchAlgorithmException, UTMDevice.HCANoMatchingHostTypeException
    {
        Trace.println(57, "In HCAHost Constructor");
        m_HostInterface = new UTMDevice();
        m_HostNameString = m_HostInterface.getHostName();

        // The detected host type is always determined, even when it is overridden
        // from the command line below.
        m_HostType = m_HostInterface.getHostType(installedHostTypes);
        String cmdLineHostType = AgentServer.getCmdLineHostType();
        // An empty command-line value means no override, so the detected type is kept.
        if (!cmdLineHostType.equals(""))
        {
            AgentServer.appendMessage(AgentServer.SYSLOG,
                              "(Host Context Agent) Host type value reported to the Storage Array is overridden." +
                              " The new host type value is " + cmdLineHostType + " and the default value was " + m_HostType);
            Trace.println(57,
                        "(Host Context Agent) Host type value reported to the Storage Array is overridden." +
                        " The new host type value is " + cmdLineHostType + " and the default value was " + m_HostType);
            m_HostType = cmdLineHostType;
            AgentServer.outputAllMessages();
        }

        // if the hostname has not been set to anything, set it to the empty string.
        if(m_HostNameString == null)
        {
            m_HostNameString = "";
        }
        // By this point a null host name has been replaced by an empty string. The label is built
        // from the name's bytes as produced by UnicodeTranslator, so it is empty when no name was
        // found.
        m_HostName = new UserAssignedLabel();
        m_HostName.setValue(UnicodeTranslator.getBytes(m_HostNameString));
    }

    public String getHostType() {
        return m_HostType;
    }

    public UserAssignedLabel getHostName() {
        return m_HostName;
    }

    public String getHostNameString() {
        return m_HostNameString;
    }
}
