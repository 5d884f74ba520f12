/*
 * Tests RPCClientTCP against a peer thread that serves a single loopback connection. The peer
 * decodes each call, an RPC message followed by a ReturnCode argument, and answers in the way its
 * Answer value selects. The normal result is the argument plus the procedure number, so a call can
 * check that the right reply was decoded: for example, procedure 7 with argument 5 gives 12. Other
 * answers send a wrong xid, a PROC_UNAVAIL status, no result, a malformed verifier, or a reply too
 * late for a 1 s transaction; the client must refuse each with RPCError or time out. The tests
 * also count accepted connections, to show that calls share one connection and that a timed-out
 * transaction makes the client reconnect. The last test drives TCPChannel directly, to check
 * record-marking fragments and end of stream.
 */
package zaltevo.versioned.jrpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import zaltevo.versioned.symbol.ReturnCode;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

class RPCClientTCPTest
{
    /**
     * The program number given to the client. The peer does not check it.
     */
    private static final int PROGRAM = 1398361410;

    /** How the peer answers a call; LATE answers after the client of a 1 s transaction stops waiting. */
    private enum Answer { ECHO_PLUS_ONE, OTHER_XID, PROC_UNAVAIL, NO_RESULT, NEGATIVE_VERIFIER_LENGTH, LATE }

    /** Serves one connection on loopback, answering every call as told; counts the connections. */
    private static Thread peer(ServerSocket server, Answer answer, AtomicInteger connections)
    {
        // The loop ends only when receiving or decoding throws, which happens when the client
        // closes its end; the catch then lets the thread finish.
        Thread thread = new Thread(() -> {
            // The peer accepts exactly one connection, so a client that reconnects needs a second
            // peer on the same server socket.
            try (Socket socket = server.accept())
            {
                connections.incrementAndGet();
                TCPChannel channel = new TCPChannel(socket);
                while (true)
                {
                    XDRInputStream in = new XDRInputStream(channel.receiveMsg());
                    RPCMsg call = new RPCMsg();
                    call.xdrDecode(in);
                    ReturnCode args = new ReturnCode();
                    args.xdrDecode(in);

                    RPCMsg reply = new RPCMsg();
                    // OTHER_XID answers with the call's xid plus 1, so the reply cannot be matched
                    // to the call.
                    reply.setXid(answer == Answer.OTHER_XID ? call.getXid() + 1 : call.getXid());
                    reply.getBody().getMsgType().setValue(RPCMsgConstants.REPLY);
                    if (answer == Answer.PROC_UNAVAIL)
                    {
                        reply.getBody().getReplyMsg().getAcceptedReply().getBody().getStatus()
                             .setValue(RPCAcceptedStatus.PROC_UNAVAIL);
                    }
                    // The header words and the result are both written to this one stream and sent
                    // as a single message.
                    XDROutputStream out = new XDROutputStream();
                    if (answer == Answer.NEGATIVE_VERIFIER_LENGTH)
                    {
                        // xid, REPLY, accepted, AUTH_NONE and a verifier length of -1
                        for (int word : new int[] { call.getXid(), RPCMsgConstants.REPLY, 0, 0, -1 })
                        {
                            out.putInt(word);
                        }
                    }
                    else
                    {
                        reply.xdrEncode(out);
                    }
                    // NO_RESULT sends a well-formed reply header with no result after it.
                    if (answer != Answer.NO_RESULT)
                    {
                        // For example, argument 2 with procedure 40 gives 42.
                        out.putInt(args.getValue() + call.getBody().getCallMsg().getProcedure());
                    }
                    if (answer == Answer.LATE)
                    {
                        // Sleeping 1.5 s, longer than the 1 s timeout the test gives transact,
                        // makes the reply arrive only after the client has given up.
                        Thread.sleep(1500);
                    }
                    channel.sendMsg(out.getMessage());
                }
            }
            catch (Exception end)
            {
                // the client closed the connection
            }
        });
        thread.start();
        return thread;
    }

    private static RPCClientTCP client(ServerSocket server)
    {
        // Version 1 of the program, on the port the test's server socket was bound to.
        return new RPCClientTCP(InetAddress.getLoopbackAddress(), PROGRAM, 1, server.getLocalPort());
    }

    @Test
    void callsShareOneConnectionAndDecodeTheResult() throws Exception
    {
        // Port 0 lets the system pick a free port, with a backlog of 1, on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            AtomicInteger connections = new AtomicInteger();
            Thread thread = peer(server, Answer.ECHO_PLUS_ONE, connections);
            RPCClientTCP client = client(server);
            ReturnCode result = new ReturnCode();
            client.call(7, new ReturnCode(5), result);
            assertEquals(12, result.getValue());
            client.call(40, new ReturnCode(2), result);
            assertEquals(42, result.getValue());
            client.close();
            thread.join(5000);
            // Two calls through a single accepted connection show that the client keeps its
            // connection open between calls.
            assertEquals(1, connections.get());
        }
    }

    @Test
    void repliesThatDoNotAnswerTheCallAreRefused() throws Exception
    {
        // Each of these answers is fed to a fresh peer and client. The answer's name becomes the
        // assertion message, so a failure names the case.
        for (Answer answer : new Answer[] { Answer.OTHER_XID, Answer.PROC_UNAVAIL, Answer.NO_RESULT,
                                            Answer.NEGATIVE_VERIFIER_LENGTH })
        {
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
            {
                peer(server, answer, new AtomicInteger());
                RPCClientTCP client = client(server);
                assertThrows(RPCError.class, () -> client.call(1, new ReturnCode(1), new ReturnCode()), answer.name());
                client.close();
            }
        }
    }

    @Test
    void aFailedTransactionLeavesNoStaleReplyForTheNextCall() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            AtomicInteger connections = new AtomicInteger();
            peer(server, Answer.LATE, connections);
            RPCClientTCP client = client(server);
            // The timeout of 1 is the 1 s the LATE peer oversleeps, so the transaction must end in
            // SocketTimeoutException.
            assertThrows(SocketTimeoutException.class,
                         () -> client.transact(client.buildRequestMsg(7, 1, new ReturnCode(5)), 1));
            // A second peer is started on the same server socket. The first peer still holds the
            // old connection, where its late reply lands, so the next call is answered here only
            // if the client opened a new connection.
            peer(server, Answer.ECHO_PLUS_ONE, connections);
            ReturnCode result = new ReturnCode();
            client.call(40, new ReturnCode(2), result);
            // 42 is 2 + 40 from the new peer, not the stale reply to the failed call; the
            // connection count of 2 confirms the reconnect.
            assertEquals(42, result.getValue());
            assertEquals(2, connections.get());
            client.close();
        }
    }

    @Test
    void recordMarkingJoinsFragmentsAndEndOfStreamIsAnError() throws Exception
    {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket sender = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket receiver = server.accept())
        {
            DataOutputStream out = new DataOutputStream(sender.getOutputStream());
            // Each fragment starts with a 4-byte header whose low 31 bits give its length. This
            // fragment has length 3 and the high bit clear, so it is not the last one.
            out.writeInt(3);
            out.write(new byte[] { 1, 2, 3 });
            // The high bit set marks the last fragment, here 2 bytes long. Together with the first
            // fragment it makes the 5-byte message.
            out.writeInt(0x80000000 | 2);
            out.write(new byte[] { 4, 5 });
            out.flush();
            TCPChannel channel = new TCPChannel(receiver);
            assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, channel.receiveMsg().getBytes());
            // Closing the sender leaves the receiver at end of stream, so the next receive must
            // throw EOFException.
            sender.close();
            assertThrows(EOFException.class, channel::receiveMsg);
        }
    }
}
