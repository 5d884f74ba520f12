// Example (stubs/): the Windows service host's part for the launcher, run on the stand-ins.
package simarray;

import zaltevo.launcher.windows.SMagent;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Example that does the Windows service host's part for the launcher
 * zaltevo.launcher.windows.SMagent: starts it, prints the port it listens on for
 * device events, waits for a line on standard input, stops it and asks the port again.
 */
public class ServiceHost
{
    public static void main(String[] args) throws Exception
    {
        SMagent.main(args);

        // SMagent sends System.out to the event log; the host writes to standard output itself
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
        int port = 0;
        for (int wait = 0; wait < 100 && (port = SMagent.getPortNumber()) == 0; wait++)
        {
            Thread.sleep(100);
        }
        out.println("Device event port: " + port);

        new BufferedReader(new InputStreamReader(System.in)).readLine();
        SMagent.shutdown();
        out.println("SMagent stopped, device event port: " + SMagent.getPortNumber());
        System.exit(0);
    }
}
