/*
 * Starts the agent through StandIn, reads its output, and talks to it as a client: SYMbol calls
 * over TCP port 2463, single calls over UDP on the same port, and device events sent through
 * NotifyEvent. Discovery helpers open and close a connection per call, while a test that binds to
 * a controller keeps one connection so the bind and the calls after it share it. Array and
 * controller identities are compared as hex text from Convert.toHexNoSpaces.
 */
package zaltevo.versioned.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import zaltevo.versioned.jrpc.RPCAcceptedStatus;
import zaltevo.versioned.jrpc.RPCClientTCP;
import zaltevo.versioned.jrpc.RPCMsg;
import zaltevo.versioned.jrpc.TCPChannel;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRvoid;
import zaltevo.versioned.symbol.AccessibleController;
import zaltevo.versioned.symbol.Convert;
import zaltevo.versioned.symbol.ControllerDescriptor;
import zaltevo.versioned.symbol.ControllerRef;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.PendingHost;
import zaltevo.versioned.symbol.ReturnCode;
import zaltevo.versioned.symbol.SAData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;

class AgentServerTest
{
    static final String AGENT = "zaltevo.versioned.agent.AgentServer";
    static final String ARRAY_WWN = "600a0b80002fc07400000000524f1a2b";
    static final String CONTROLLER_A = "070000000000000000000001";
    static final String CONTROLLER_B = "070000000000000000000002";

    /**
     * Each call makes a new client that is not yet connected; RPCClientTCP opens the socket on its
     * first transaction. 1398361410 and 1 are the SYMbol program and version.
     */
    static RPCClientTCP symbolClient()
    {
        return new RPCClientTCP(InetAddress.getLoopbackAddress(), 1398361410, 1, 2463);
    }

    /** The controller refs, in hex, that discovery on TCP 2463 answers. */
    static Set<String> discoveredControllers() throws Exception
    {
        // Procedure 1 is DISCOVER_CONTROLLERS; the connection is closed right after, so repeated
        // polls leave no sockets open.
        RPCClientTCP client = symbolClient();
        DiscoveryResponse discovery = new DiscoveryResponse();
        client.call(1, new XDRvoid(), discovery);
        client.close();
        // A TreeSet keeps the refs sorted, so a failed comparison prints them in a stable order.
        Set<String> refs = new TreeSet<String>();
        for (AccessibleController controller : discovery.getControllers())
        {
            // Every discovered controller must belong to the one array.
            assertEquals(ARRAY_WWN, Convert.toHexNoSpaces(controller.getSaId().getWorldWideName()));
            refs.add(Convert.toHexNoSpaces(controller.getThisController().getRefToken()));
        }
        return refs;
    }

    @Test
    void clientDiscoversBindsAndReachesTheArray() throws Exception
    {
        try (StandIn agent = new StandIn().start(AGENT))
        {
            agent.waitFor(AgentResource.getString("RUNNING"), 30);
            RPCClientTCP client = symbolClient();
            DiscoveryResponse discovery = new DiscoveryResponse();
            // This call opens the connection that the bind and the later calls use;
            // discoveredControllers runs on a separate connection of its own.
            client.call(1, new XDRvoid(), discovery);
            assertEquals(Set.of(CONTROLLER_A, CONTROLLER_B), discoveredControllers());

            ControllerDescriptor descriptor = new ControllerDescriptor();
            // The second controller in the discovery reply is the one bound.
            descriptor.setControllerRef(discovery.getControllers()[1].getThisController());
            descriptor.setSaId(discovery.getControllers()[1].getSaId());
            ReturnCode returnCode = new ReturnCode();
            // Procedure 2 takes the descriptor and answers a ReturnCode; after RETCODE_OK,
            // procedure 43, GET_SA_DATA, on the same connection returns the array's data.
            client.call(2, descriptor, returnCode);
            assertEquals(ReturnCode.RETCODE_OK, returnCode.getValue());
            SAData saData = new SAData();
            client.call(43, new XDRvoid(), saData);
            assertEquals(ARRAY_WWN, Convert.toHexNoSpaces(saData.getSaId().getWorldWideName()));

            ControllerRef unknown = new ControllerRef();
            // These four bytes match neither discovered ref, so the bind is refused with code 4.
            unknown.setRefToken(new byte[] { 7, 0, 0, 9 });
            descriptor.setControllerRef(unknown);
            client.call(2, descriptor, returnCode);
            assertEquals(4, returnCode.getValue());
            client.close();
        }
    }

    @Test
    void aReplyTheClientDoesNotTakeIsNotRunAgainOnAnotherPath() throws Exception
    {
        try (StandIn agent = new StandIn("device./dev/sdh=A,31").start(AGENT, "-t"))
        {
            agent.waitFor(AgentResource.getString("RUNNING"), 30);
            ControllerDescriptor descriptor = new ControllerDescriptor();
            descriptor.getControllerRef().setRefToken(HexFormat.of().parseHex(CONTROLLER_A));
            descriptor.getSaId().setWorldWideName(HexFormat.of().parseHex(ARRAY_WWN));
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 2463))
            {
                // bind to controller A, reached through /dev/sdb and /dev/sdh, then leave before the reply to addPendingHost
                TCPChannel channel = new TCPChannel(socket);
                // Xids are set by hand because the second reply is never read; buildRequestMsg
                // only encodes the call, and the channel sends it.
                channel.sendMsg(symbolClient().buildRequestMsg(2, 1, descriptor));
                // Reading the bind reply makes sure the bind has finished before the pending host
                // call goes out.
                channel.receiveMsg();
                // Procedure 179 is ADD_PENDING_HOST; the socket closes as the try block ends,
                // before its reply can be read.
                channel.sendMsg(symbolClient().buildRequestMsg(179, 2, new PendingHost()));
            }
            // Waiting for this line lets the count below run only after the agent is done with the
            // dropped connection.
            agent.waitFor("SymbolAgent caught exception and closing", 30);
            // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
            // occurrence, even one at the very end: output holding the line twice splits into
            // three pieces.
            assertEquals(1, agent.output().split("pending host added through controller A", -1).length - 1, agent.output());
        }
    }

    /** The accepted status of the reply to a call of procedure on UDP 2463. */
    private static int udpCallStatus(DatagramSocket socket, int procedure) throws Exception
    {
        // Xid 1000 plus the procedure, 1001 for procedure 1, ties each reply to its call.
        byte[] call = symbolClient().buildRequestMsg(procedure, 1000 + procedure, new XDRvoid()).getBytes();
        socket.send(new DatagramPacket(call, call.length, InetAddress.getLoopbackAddress(), 2463));
        // Each reply must fit in 512 bytes; receive drops any bytes beyond that.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        XDRMessageIOV reply = new XDRMessageIOV();
        reply.addLastBuffer(packet.getData(), packet.getLength());
        RPCMsg msg = new RPCMsg();
        msg.xdrDecode(new XDRInputStream(reply));
        assertEquals(1000 + procedure, msg.getXid());
        return msg.getBody().getReplyMsg().getAcceptedReply().getBody().getStatus().getValue();
    }

    @Test
    void udpAnswersTheNullProcedureOnly() throws Exception
    {
        try (StandIn agent = new StandIn().start(AGENT); DatagramSocket socket = new DatagramSocket())
        {
            agent.waitFor(AgentResource.getString("RUNNING"), 30);
            socket.setSoTimeout(5000);
            // a call whose credential is of length -1 is dropped, and the server goes on answering
            XDROutputStream bad = new XDROutputStream();
            // The words follow the call header order: xid 999, CALL, RPC version 2, the SYMbol
            // program, version 1, procedure 0, then the credential.
            for (int word : new int[] { 999, 0, 2, 1398361410, 1, 0, 0, -1 })
            {
                bad.putInt(word);
            }
            byte[] call = bad.getMessage().getBytes();
            // Any reply to this datagram would be read by udpCallStatus and fail its xid check, so
            // the test also shows that nothing is sent back.
            socket.send(new DatagramPacket(call, call.length, InetAddress.getLoopbackAddress(), 2463));
            // Procedure 0 succeeds, while procedure 1, which TCP answers, gets PROC_UNAVAIL over
            // UDP.
            assertEquals(RPCAcceptedStatus.SUCCESS, udpCallStatus(socket, 0));
            assertEquals(RPCAcceptedStatus.PROC_UNAVAIL, udpCallStatus(socket, 1));
        }
    }

    /** Waits until discovery answers the given controllers. */
    static void awaitControllers(Set<String> expected) throws Exception
    {
        // Up to 100 polls 200 ms apart, about 20 seconds plus call time; the assignment inside the
        // condition keeps the last answer for the final assertEquals, and a match on the first
        // poll skips the sleep.
        Set<String> found = null;
        for (int i = 0; i < 100 && !expected.equals(found = discoveredControllers()); i++)
        {
            Thread.sleep(200);
        }
        assertEquals(expected, found);
    }

    /** Sends a device event as NotifyEvent does, to the port the agent wrote to port.info. */
    static void notifyEvent(StandIn agent, String device, int eventType) throws Exception
    {
        try (StandIn notify = new StandIn())
        {
            // NotifyEvent takes the device, event type and port as text, and must exit with 0.
            notify.start("zaltevo.shared.NotifyEvent", device, Integer.toString(eventType), Integer.toString(agent.portInfo()));
            assertEquals(0, notify.exitValue(30));
        }
    }

    @Test
    void deviceEventsAddAndRemoveAUTMPath() throws Exception
    {
        try (StandIn agent = new StandIn("device./dev/sde=").start(AGENT, "-d"))
        {
            agent.waitFor(AgentResource.getString("RUNNING"), 30);
            assertEquals(Set.of(CONTROLLER_A), discoveredControllers());

            agent.edit();
            // Discovery changes only some time after the event, hence the polling wait rather than
            // a single check.
            notifyEvent(agent, "/dev/sde", AgentServer.DEVICE_ADD_EVENT);
            awaitControllers(Set.of(CONTROLLER_A, CONTROLLER_B));

            agent.edit("device./dev/sde=");
            notifyEvent(agent, "/dev/sde", AgentServer.DEVICE_REMOVE_EVENT);
            awaitControllers(Set.of(CONTROLLER_A));

            // a re-enumeration whose device listing fails keeps the devices
            agent.removeDataFile();
            notifyEvent(agent, "/dev/sdb", AgentServer.DEVICE_REENUMERATE_UPDATE);
            // Waiting for the failure line keeps the add event below from racing the
            // re-enumeration.
            agent.waitFor("Failed while re-enumerating the Devices.", 30);
            agent.edit();
            notifyEvent(agent, "/dev/sde", AgentServer.DEVICE_ADD_EVENT);
            // Controller B coming back shows that device events are still handled after the failed
            // re-enumeration.
            awaitControllers(Set.of(CONTROLLER_A, CONTROLLER_B));
        }
    }

    @Test
    void startEndsWithoutUTMLunsOrOnBadOptions() throws Exception
    {
        String[] noUTMLun = { "device./dev/sdb=", "device./dev/sde=" };
        try (StandIn agent = new StandIn(noUTMLun).start(AGENT))
        {
            // 254 is the exit value for every failed start tested here.
            assertEquals(254, agent.exitValue(30));
            assertTrue(agent.output().contains(AgentResource.getString("NO_CONTROLLERS_FOUND")), agent.output());
        }
        try (StandIn agent = new StandIn(noUTMLun).start(AGENT, "-r"))
        {
            // With -r the same devices let the agent reach RUNNING and stay alive instead of
            // ending.
            agent.waitFor(AgentResource.getString("RUNNING"), 30);
            assertTrue(agent.isAlive());
        }
        // Both -x and -s with 5 are refused with the syntax error message.
        for (String[] args : Arrays.asList(new String[] { "-x" }, new String[] { "-s", "5" }))
        {
            try (StandIn agent = new StandIn().start(AGENT, args))
            {
                assertEquals(254, agent.exitValue(30));
                assertTrue(agent.output().contains(AgentResource.getString("COMMAND_LINE_SYNTAX_ERROR")), agent.output());
            }
        }
    }
}
