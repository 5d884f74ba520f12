package zaltevo.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The component tracer. Each trace line names a component number; a line is
 * written only while its component is enabled, to the trace file or to
 * standard output.
 */
public class Trace
{
    /** SMdevices' error trace component, the one AgentServer's -t enables. */
    public static final int TRACE_PRINT_ERROR = 2;

    /** SMdevices' debug trace component, the one AgentServer's -d adds. */
    public static final int TRACE_PRINT_DEBUG = 3;

    private static final int BYTES_PER_LINE = 16;

    private static Trace m_Trace = new Trace();

    private static Set<Integer> m_Components = new HashSet<Integer>();
    private static PrintStream m_Out = System.out;

    // Held from startGroup to endGroup so that a group's lines stay together
    private static final ReentrantLock m_Lock = new ReentrantLock();

    private Trace()
    {
    }

    public static Trace getTrace()
    {
        return m_Trace;
    }

    /**
     * Enables the given components, writing to traceFile (appended), or to
     * standard output when traceFile is empty.
     */
    public void enableComponents(int[] components, String traceFile) throws IOException
    {
        if (traceFile != null && traceFile.length() > 0)
        {
            m_Out = new PrintStream(new FileOutputStream(traceFile, true), true);
        }
        synchronized (m_Components)
        {
            for (int component : components)
            {
                m_Components.add(component);
            }
        }
    }

    public static boolean isTracing(int component)
    {
        synchronized (m_Components)
        {
            return m_Components.contains(component);
        }
    }

    public static void print(int component, String text)
    {
        if (isTracing(component))
        {
            write(text, false);
        }
    }

    public static void println(int component, String text)
    {
        if (isTracing(component))
        {
            write(text, true);
        }
    }

    public static void printf(int component, String format, Object... args)
    {
        if (isTracing(component))
        {
            write(String.format(format, args), true);
        }
    }

    public static void printStackTrace(int component, Throwable throwable)
    {
        if (isTracing(component))
        {
            m_Lock.lock();
            try
            {
                throwable.printStackTrace(m_Out);
            }
            finally
            {
                m_Lock.unlock();
            }
        }
    }

    public static void printBuffer(int component, String title, byte[] buffer)
    {
        printBuffer(component, title, buffer, 0, buffer.length);
    }

    /**
     * Writes a hex dump of length bytes of buffer from offset, sixteen to a line.
     */
    public static void printBuffer(int component, String title, byte[] buffer, int offset, int length)
    {
        if (!isTracing(component))
        {
            return;
        }
        int end = Math.min(buffer.length, offset + length);
        StringBuilder dump = new StringBuilder(title);
        for (int line = offset; line < end; line += BYTES_PER_LINE)
        {
            dump.append(String.format("%n%04x:", line));
            for (int i = line; i < Math.min(end, line + BYTES_PER_LINE); i++)
            {
                dump.append(String.format(" %02x", buffer[i] & 0xff));
            }
        }
        write(dump.toString(), true);
    }

    /**
     * Returns the bytes as hex text, a space between bytes.
     */
    public static String bytesToString(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            if (i > 0)
            {
                text.append(' ');
            }
            text.append(String.format("%02x", bytes[i] & 0xff));
        }
        return text.toString();
    }

    public static void startGroup(int component)
    {
        if (isTracing(component))
        {
            m_Lock.lock();
        }
    }

    public static void endGroup(int component)
    {
        if (isTracing(component) && m_Lock.isHeldByCurrentThread())
        {
            m_Lock.unlock();
        }
    }

    private static void write(String text, boolean newLine)
    {
        m_Lock.lock();
        try
        {
            if (newLine)
            {
                m_Out.println(text);
            }
            else
            {
                m_Out.print(text);
            }
            m_Out.flush();
        }
        finally
        {
            m_Lock.unlock();
        }
    }
}
