/*
 * Collects bytes written to the stream in a growable buffer. On each flush it turns everything
 * collected so far into one event text and sends it through a WindowsEventLogger to the
 * destination given at construction. After a flush the buffer is replaced, so the next writes
 * start a new event.
 */
package zaltevo.logger.windows;

import java.io.IOException;
import java.io.OutputStream;

public class EventLogOutputStream extends OutputStream {
    private static final int WRITE_BUFFER_SIZE_INCREMENT = 1024;

    byte[] m_WriteBuffer =  new byte[WRITE_BUFFER_SIZE_INCREMENT];
    int m_BufferPosition = 0;
    int m_LogDestination = 0;
    WindowsEventLogger m_EventLogger = null;

    public EventLogOutputStream(int logDestination) {
        m_LogDestination = logDestination;
        m_EventLogger = new WindowsEventLogger();
    }


    public void write(int b) throws IOException {
        byte[] newBuffer = null;
        int filledBufferSize = m_WriteBuffer.length;

        // The buffer grows by 1024 bytes whenever it is full, so 1025 writes give a 2048-byte
        // buffer.
        if(m_BufferPosition >= filledBufferSize) {
            // grow the buffer
            newBuffer = new byte[filledBufferSize + WRITE_BUFFER_SIZE_INCREMENT];
            System.arraycopy(m_WriteBuffer, 0, newBuffer, 0, filledBufferSize);
            m_WriteBuffer = newBuffer;
        }

        m_WriteBuffer[m_BufferPosition] = (byte)b;
        m_BufferPosition++;
    }

    public void flush() throws IOException {
        String eventText = new String(m_WriteBuffer, 0, m_BufferPosition);
        m_EventLogger.log(eventText, m_LogDestination);
        m_BufferPosition = 0;
        m_WriteBuffer = new byte[WRITE_BUFFER_SIZE_INCREMENT];
    }

}
