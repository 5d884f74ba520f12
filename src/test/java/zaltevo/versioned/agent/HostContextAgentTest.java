package zaltevo.versioned.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import java.net.InetAddress;

class HostContextAgentTest
{
    /**
     * The start of the line that SimulatedArray.sendDiagnostic prints on standard error for each
     * registration, up to the controller letter.
     */
    private static final String REGISTERED = "host registered by SEND DIAGNOSTIC page 0x35 through controller ";
    private static final String PENDING_HOST = "pending host added through controller ";

    private static String host() throws Exception
    {
        return InetAddress.getLocalHost().getHostName();
    }

    @Test
    void registersThroughTheHostRegistrationPage() throws Exception
    {
        // Repeated for both inquiry paths: the UTM LUN (false) and native SCSI (true).
        for (String nativeScsi : new String[] { "false", "true" })
        {
            try (StandIn agent = new StandIn("host.nativeScsi=" + nativeScsi).start(AgentServerTest.AGENT, "-c"))
            {
                // The whole registration line is printed at once. Once its tail has appeared, its
                // head is already there, so the second wait needs only 1 s.
                agent.waitFor(": host " + host() + ", agent version " + VersionStamp.getVersion() + ", host type LnxALUA", 30);
                agent.waitFor(REGISTERED, 1);
            }
        }
    }

    @Test
    void registersByAddPendingHostWhereTheArrayLacksThePage() throws Exception
    {
        // the port read through the UTM LUN, and natively
        String[][] ports = { { "fc,2100001b32a0b0c1", "fc:2100001b32a0b0c1", "false" },
                             { "iscsi,iqn.1994-05.com.example:host1,i,0x23d000000001",
                               "iscsi:iqn.1994-05.com.example:host1,session 23d000000001", "true" } };
        for (String[] port : ports)
        {
            try (StandIn agent = new StandIn("array.hostRegistration=false", "host.initiatorPort=" + port[0],
                                             "host.nativeScsi=" + port[2]).start(AgentServerTest.AGENT, "-c"))
            {
                agent.waitFor(": label " + host() + ", host type LnxALUA, ports " + port[1], 30);
                agent.waitFor(PENDING_HOST, 1);
            }
        }
    }

    @Test
    void withoutAHostTypeTheAgentStops() throws Exception
    {
        try (StandIn agent = new StandIn("host.type=").start(AgentServerTest.AGENT, "-c"))
        {
            agent.waitFor(AgentResource.getString("HCA_HALT_MESSAGE"), 30);
            assertFalse(agent.output().contains("SimulatedArray"), agent.output());
        }
    }

    @Test
    void hostTypeOptionOverridesAndNoMatchingTypeRegistersNothing() throws Exception
    {
        // The -ht option forces W2KNETNCL, even though the data file would lead to LnxALUA.
        try (StandIn agent = new StandIn().start(AgentServerTest.AGENT, "-c", "-ht", "W2KNETNCL"))
        {
            agent.waitFor(REGISTERED, 30);
            agent.waitFor(", host type W2KNETNCL", 1);
        }
        // The array offers only AIX, so no host type matches. Each row pairs the array's
        // registration setting with the text the agent must print for it; the text has to match
        // the agent's message exactly.
        String[][] cases = { { "array.hostRegistration=true", "HCA could could not find matching host type" },
                             { "array.hostRegistration=false", "could not get the host for addPendingHost" } };
        for (String[] noMatch : cases)
        {
            try (StandIn agent = new StandIn("array.hostTypes=AIX", noMatch[0]).start(AgentServerTest.AGENT, "-ct"))
            {
                agent.waitFor(noMatch[1], 30);
                agent.waitFor("Host Context Agent is sleeping", 30);
                assertFalse(agent.output().contains("SimulatedArray"), agent.output());
            }
        }
    }

    @Test
    void aUTMPathAddedByADeviceEventIsRegisteredAtOnce() throws Exception
    {
        // Removing /dev/sde, the UTM path through controller B, leaves only controller A to
        // register through at first.
        try (StandIn agent = new StandIn("device./dev/sde=").start(AgentServerTest.AGENT, "-c"))
        {
            agent.waitFor(REGISTERED + "A", 30);
            // Calling edit() with no changes rewrites the data file from the base file, which
            // brings /dev/sde back before the event announces it.
            agent.edit();
            AgentServerTest.notifyEvent(agent, "/dev/sde", AgentServer.DEVICE_ADD_EVENT);
            agent.waitFor(REGISTERED + "B", 30);
        }
    }
}
