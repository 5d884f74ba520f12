package zaltevo.versioned.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DeviceIdentifierTest
{
    /**
     * Passed to StandIn.start as the main class of the child process.
     */
    private static final String SMDEVICES = "zaltevo.versioned.agent.DeviceIdentifier";
    /**
     * WWNs of the volumes Data-1 and Data-2 as hex digits, as they appear in the expected lines.
     */
    private static final String DATA_1 = "600a0b80002fc0740000a1b2524f1a2c";
    private static final String DATA_2 = "600a0b80002fc0740000a1b3524f1a2d";

    /**
     * The six format arguments fill {0} to {5} in order. The LUN is passed as a string so that
     * MessageFormat applies no number formatting to it; 1000, for example, would otherwise become
     * "1,000".
     */
    private static String line(String device, String volume, int lun, String wwn, String path)
    {
        return MessageFormat.format(AgentResource.getString("SMDEVICES_OUTPUT"),
                                    device, "Array-1", volume, Integer.toString(lun), wwn, path);
    }

    private static String path(String pathKey, String controllerKey, String ownerKey)
    {
        // The path suffix is the COMMA_SPACE resource, then the path kind, the controller and the
        // ownership. The UTM LUN lines pass "" instead.
        return AgentResource.getString("COMMA_SPACE") + AgentResource.getString(pathKey)
               + AgentResource.getString(controllerKey) + AgentResource.getString(ownerKey);
    }

    /** The lines SMdevices prints for the stand-in array: each volume once per controller path. */
    private static List<String> expectedLines()
    {
        String access = AgentResource.getString("UTM_LUN_NAME");
        // Devices sdb to sdd reach the array through controller A, and sde to sdg through
        // controller B. Each data volume is owned on its preferred path: Data-1 on A and Data-2 on
        // B. The UTM LUN, LUN 31, carries the array's WWN on both controllers. volumeLines sorts
        // the output but this list is not sorted, so its entries must stay in the order that
        // sorting gives.
        return Arrays.asList(
            line("/dev/sdb", access, 31, AgentServerTest.ARRAY_WWN, ""),
            line("/dev/sdc", "Data-1", 0, DATA_1, path("SMDEVICES_OUTPUT_PREFERRED_PATH", "CONTROLLER_A", "OWNED")),
            line("/dev/sdd", "Data-2", 1, DATA_2, path("SMDEVICES_OUTPUT_ALT_PATH", "CONTROLLER_A", "NOT_OWNED")),
            line("/dev/sde", access, 31, AgentServerTest.ARRAY_WWN, ""),
            line("/dev/sdf", "Data-1", 0, DATA_1, path("SMDEVICES_OUTPUT_ALT_PATH", "CONTROLLER_B", "NOT_OWNED")),
            line("/dev/sdg", "Data-2", 1, DATA_2, path("SMDEVICES_OUTPUT_PREFERRED_PATH", "CONTROLLER_B", "OWNED")));
    }

    /** The volume lines of the output, sorted. */
    private static List<String> volumeLines(String output)
    {
        List<String> lines = new ArrayList<String>();
        for (String line : output.split("\n"))
        {
            // Only lines with this marker are compared; banners and other output are dropped.
            if (line.contains("[Storage Array"))
            {
                lines.add(line);
            }
        }
        lines.sort(null);
        return lines;
    }

    @Test
    void listsEachVolumePerPathThroughTheUTMLun() throws Exception
    {
        try (StandIn smdevices = new StandIn().start(SMDEVICES, "-t"))
        {
            // Waits up to 120 s for the program to end, and fails the test if it is still running.
            assertEquals(0, smdevices.exitValue(120));
            // The banner shows which inquiry path the program chose for the default data file.
            assertTrue(smdevices.output().contains("ALL INQUIRIES WILL BE PERFORMED THRU THE UTM LUN"));
            assertEquals(expectedLines(), volumeLines(smdevices.output()));
        }
    }

    @Test
    void listsTheSameVolumesFromNativeInquiry() throws Exception
    {
        try (StandIn smdevices = new StandIn("host.nativeScsi=true").start(SMDEVICES, "-t"))
        {
            assertEquals(0, smdevices.exitValue(60));
            assertTrue(smdevices.output().contains("ALL INQUIRIES WILL BE PERFORMED THRU THE NATIVE CODE"));
            assertEquals(expectedLines(), volumeLines(smdevices.output()));
        }
    }

    @Test
    void endsWithStatusOneWithoutDevices() throws Exception
    {
        String[] noDevices = { "device./dev/sdb=", "device./dev/sdc=", "device./dev/sdd=",
                               "device./dev/sde=", "device./dev/sdf=", "device./dev/sdg=" };
        try (StandIn smdevices = new StandIn(noDevices).start(SMDEVICES))
        {
            // With no devices, the program must exit with status 1 and print the NO_DEVICES_FOUND
            // message.
            assertEquals(1, smdevices.exitValue(60));
            assertTrue(smdevices.output().contains(AgentResource.getString("NO_DEVICES_FOUND")));
        }
    }
}
