package zaltevo.logger.windows;

import zaltevo.shared.SystemLogger;

//-------------------------------------------------------------------------------------------------------------------------
// WindowsEventLogger is a java implementation to log to the windows event log. This is a simple log that writes to the
// Application log of the Windows Event Logger. This is implemented using JNI.
//-------------------------------------------------------------------------------------------------------------------------

public class WindowsEventLogger implements SystemLogger{

    public static final int LOG_ERR = 3;
    public static final int LOG_INFO = 6;

    static {
        // The native library is loaded when the class is initialized, so a missing library fails
        // on first use of this class.
        System.loadLibrary("SMEventLog");
    }

    /**
     * Static and synchronized, so calls from all instances and threads are serialized on the
     * class.
     */
    private static synchronized native void writeEvent(String EventText, int LogDestination);

    public void log(String EventText, int LogDestination) {
        writeEvent(EventText, LogDestination);
    }

 }
