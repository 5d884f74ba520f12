/*
 * Starts the service host with -t, waits for its start-up lines, sends stop, and checks that it
 * shuts down with exit value 0 after printing a device event port that matches the one portInfo
 * reports.
 */
package zaltevo.launcher.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import zaltevo.versioned.agent.StandIn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SMagentTest
{
    @Test
    void serviceHostRunsTheAgentWithTheHostContextAgentAndStopsIt() throws Exception
    {
        // stubs' ServiceHost does the Windows service host's part; -t traces the AgentServer thread
        try (StandIn host = new StandIn().start("simarray.ServiceHost", "-t"))
        {
            host.waitFor("[EventLog INFO] SMagent started.", 30);
            host.waitFor("[EventLog ERROR] SimulatedArray Array-1: host registered", 30);
            host.waitFor("Device event port: ", 30);

            host.send("stop");
            host.waitFor("SMagent stopped, device event port: 0", 30);
            host.waitFor("[EventLog INFO] Service STOPPED by launcher.", 1);
            assertEquals(0, host.exitValue(30));
            // The capital D matches only the running line, not the lowercase "device event port:
            // 0" printed on stop, so the port captured is the one used while running.
            Matcher port = Pattern.compile("Device event port: (\\d+)\n").matcher(host.output());
            assertTrue(port.find(), host.output());
            assertEquals(host.portInfo(), Integer.parseInt(port.group(1)));
        }
    }
}
