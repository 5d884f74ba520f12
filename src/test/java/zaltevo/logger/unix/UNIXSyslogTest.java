/*
 * Binds a UDP socket on loopback port 514 and checks the datagrams UNIXSyslog sends there for
 * error-severity messages.
 */
package zaltevo.logger.unix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

class UNIXSyslogTest
{
    private static String receive(DatagramSocket socket) throws Exception
    {
        // 1024 bytes holds the largest packet here, 254 bytes; receive would drop any bytes beyond
        // the buffer.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    void eachLineOfAMessageIsOnePacket() throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket syslog = new DatagramSocket(514, loopback))
        {
            // Five seconds, so a packet that never comes fails the test instead of hanging it.
            syslog.setSoTimeout(5000);
            UNIXSyslog logger = new UNIXSyslog(loopback, UNIXSyslog.LOG_DAEMON, "SMagent", false);
            logger.log("first line\nsecond line", 3);
            // 27 is the syslog priority, facility times eight plus severity: daemon's facility 3
            // gives 24, plus severity 3; each line gets its own header and a trailing NUL byte.
            assertEquals("<27>SMagent: first line\0", receive(syslog));
            assertEquals("<27>SMagent: second line\0", receive(syslog));
            // 80 characters of three UTF-8 bytes each, so a 240-byte line that must arrive whole
            // in a single packet.
            String wide = "\u30c7\u30d0\u30a4\u30b9".repeat(20);
            logger.log(wide, 3);
            assertEquals("<27>SMagent: " + wide + "\0", receive(syslog));
            logger.closeSyslog();
        }
    }
}
