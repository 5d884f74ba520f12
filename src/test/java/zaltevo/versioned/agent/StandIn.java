package zaltevo.versioned.agent;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the project on the stand-in array of stubs/ in a process of
 * its own, in a working folder of its own, with its own copy of the data file.
 */
public class StandIn implements AutoCloseable
{
    /**
     * Relative to the basedir system property, or to the working folder when that property is not
     * set.
     */
    private static final Path BASE_DATA = Paths.get(System.getProperty("basedir", "."), "stubs", "array.properties");

    private final Path m_Dir;
    private final Path m_DataFile;
    private Process m_Process;
    /**
     * A StringBuffer, because the reader thread appends while the test thread reads.
     */
    private final StringBuffer m_Output = new StringBuffer();

    /**
     * @param changes changes to stubs/array.properties: "key=value" sets a key, "key=" removes it
     */
    public StandIn(String... changes) throws IOException
    {
        m_Dir = Files.createTempDirectory("standin");
        m_DataFile = m_Dir.resolve("array.properties");
        edit(changes);
    }

    /** Rewrites the data file from stubs/array.properties with the changes. */
    public void edit(String... changes) throws IOException
    {
        Properties data = new Properties();
        // Every call starts again from stubs/array.properties, so changes given to an earlier call
        // are lost unless they are given again.
        try (Reader in = Files.newBufferedReader(BASE_DATA))
        {
            data.load(in);
        }
        for (String change : changes)
        {
            // The limit of 2 lets a value contain "=" and keeps the empty value of "key="; a
            // change without "=" throws ArrayIndexOutOfBoundsException.
            String[] keyValue = change.split("=", 2);
            if (keyValue[1].isEmpty())
            {
                data.remove(keyValue[0]);
            }
            else
            {
                data.setProperty(keyValue[0], keyValue[1]);
            }
        }
        // Written beside the data file and then moved over it in one step, so a process reading
        // the file never sees it half written.
        Path next = m_Dir.resolve("array.properties.new");
        try (OutputStream out = Files.newOutputStream(next))
        {
            data.store(out, null);
        }
        Files.move(next, m_DataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                   java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /** Removes the data file: the stand-in's device listing then fails with an I/O error. */
    public void removeDataFile() throws IOException
    {
        Files.delete(m_DataFile);
    }

    /** Starts mainClass with args; standard output and error are collected together. */
    public StandIn start(String mainClass, String... args) throws IOException
    {
        // stubs.dir goes on both the class path and the library path; simarray.file points the
        // program at this instance's own copy of the data file.
        List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path") + java.io.File.pathSeparator + System.getProperty("stubs.dir"),
            "-Djava.library.path=" + System.getProperty("stubs.dir"),
            "-Dsimarray.file=" + m_DataFile,
            mainClass));
        command.addAll(Arrays.asList(args));
        // Started in m_Dir, so files the program writes to its working folder, such as port.info,
        // land where portInfo looks.
        m_Process = new ProcessBuilder(command).directory(m_Dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = m_Process.getInputStream())
            {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    m_Output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            }
            catch (IOException end)
            {
                // the process ended
            }
        });
        // A daemon thread, so a reader still blocked on a live process does not keep the JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    public String output()
    {
        return m_Output.toString();
    }

    /** Waits until the output holds text; fails after the given seconds. */
    public void waitFor(String text, int seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output().contains(text))
        {
            if (System.currentTimeMillis() > end)
            {
                fail("No \"" + text + "\" in " + seconds + " s; output:\n" + output());
            }
            Thread.sleep(50);
        }
    }

    /** Waits for the process to end and returns its exit status; fails after the given seconds. */
    public int exitValue(int seconds) throws InterruptedException
    {
        if (!m_Process.waitFor(seconds, TimeUnit.SECONDS))
        {
            fail("Still running after " + seconds + " s; output:\n" + output());
        }
        return m_Process.exitValue();
    }

    public boolean isAlive()
    {
        return m_Process.isAlive();
    }

    /** Writes a line to the process's standard input. */
    public void send(String line) throws IOException
    {
        m_Process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        m_Process.getOutputStream().flush();
    }

    /** The port the daemon writes to port.info in its working folder, once it is there. */
    public int portInfo() throws IOException, InterruptedException
    {
        Path portInfo = m_Dir.resolve("port.info");
        // Polls up to 100 times at 100 ms, about 10 s, and also waits while the file exists but is
        // still empty. If the file never appears, readAllBytes throws; text that is not a number
        // gives NumberFormatException.
        for (int wait = 0; wait < 100 && (!Files.exists(portInfo) || Files.size(portInfo) == 0); wait++)
        {
            Thread.sleep(100);
        }
        return Integer.parseInt(new String(Files.readAllBytes(portInfo), StandardCharsets.US_ASCII).trim());
    }

    public void close() throws InterruptedException
    {
        // Null when start was never called.
        if (m_Process != null)
        {
            m_Process.destroyForcibly();
            m_Process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
