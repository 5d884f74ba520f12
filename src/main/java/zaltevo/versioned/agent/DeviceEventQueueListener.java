package zaltevo.versioned.agent;

import zaltevo.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

//-------------------------------------------------------------------------------------
// DeviceEventQueueListener - The class runs as a separate thread and listens on the
// queue (DeviceEventQueue.java) for incoming event message from the DeviceEventListener.
// Reads the message (one byte event type, four byte little-endian name length, device name)
// and passes the event type and device name on to the AgentServer.
//-------------------------------------------------------------------------------------
class DeviceEventQueueListener implements Runnable
{
    /**
     * Longer names are rejected before allocation, so a bad length field cannot force a large
     * array.
     */
    static final int MAX_DEVICE_NAME_LENGTH = 1024;
    private final AgentServer agentServerRef;

    //----------------------------------------------------------------------------------------------------------------------------------
    // Constructor

    DeviceEventQueueListener(AgentServer agentServer)
    {
        agentServerRef = agentServer;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    // Notifies the Agent server about the device event Type and & Device Name

    void notifyAgentServer(DeviceNotificationData devNotifData)
    {
        // The server takes the name first, then the type.
        agentServerRef.UpdateAgentServerConfig(devNotifData.m_DeviceName, devNotifData.m_EventType);
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    // This run() method takes the message from queue, does the processing and passes on to the Agent Server.

    public void run()
    {
        Socket socket = null;
        while(true) {
            try  {
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventQueueListener: Blocked on the Queue for Device Event Message");

                // Blocks until a socket is queued; each connection carries one message.
                socket = DeviceEventQueue.getEventQueueObj().take();
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventQueueListener: Reading Event Message & processing for "
                          + socket.toString());

                InputStream is = socket.getInputStream();

                // read first byte to get the message type.
                byte [] evntArray = new byte[1];
                // Blocks until one byte arrives or the peer closes, in which case len is -1 and
                // the message is dropped.
                int len = is.read(evntArray, 0, evntArray.length);
                if ( len == 1 ) {
                    // eventType casted to int
                   int eventType = evntArray[0] & 0xff;
                   // read the next 32 bits (considered as one int) to get the name length.
                   byte [] devNamelengthArray = new byte[4];
                   int devNameLen = 0;
                   // readNBytes keeps reading until 4 bytes or end of stream, so a length split
                   // across packets is still read whole.
                   len = is.readNBytes(devNamelengthArray, 0, devNamelengthArray.length);
                   if(len == 4) {
                       // Byte i is shifted by 8*i (little-endian): 3,0,0,0 gives 3 and 0,1,0,0
                       // gives 256. A top byte of 0x80 or more gives a negative value.
                       for (int i = 0; i < 4; i++) {
                           // bytes are casted to int before storing it in devNamelen
                          devNameLen = devNameLen | ((devNamelengthArray[i] & 0xFF) << (8*i));
                       }
                       // Only 1..1024 is accepted; zero and negative lengths are dropped.
                       if ((devNameLen > 0) && (devNameLen <= MAX_DEVICE_NAME_LENGTH)) {

                           byte [] evntDataArray = new byte[devNameLen];
                           // read & fill the evntDataArray with device name of length devNameLen.
                           if(is.readNBytes(evntDataArray, 0, devNameLen) == devNameLen) {
                               // converting the byte evntDataArray to String deviceName
                               String deviceName = new String(evntDataArray);
                               // The connection is closed before notifying, so a slow server
                               // update does not hold it open.
                               is.close();
                               socket.close();
                               // notify the agent server with information collected.
                               DeviceNotificationData devNotifData = new DeviceNotificationData(eventType, deviceName);
                               Trace.println(Trace.TRACE_PRINT_ERROR, "Notifying the Agent Server with the event data. "+ devNotifData.toString());
                               notifyAgentServer(devNotifData);
                           } else {
                               // Device Name & Length field doesn't match, So ignore the incoming message.
                               Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventQueueListener: Incorrect Device Name, Event Message is ignored.");
                               is.close();
                               socket.close();
                           }
                       } else {
                           Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventQueueListener: Device Name Length error, Event Message is ignored. Device Name Length = " + devNameLen);
                           is.close();
                           socket.close();
                       }
                   } else {
                       Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventQueueListener: Incorrect Device File Length, Event Message is ignored.");
                       is.close();
                       socket.close();
                   }
                } else {
                    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventQueueListener: EventType is incorrect, Event Message is ignored.");
                    is.close();
                    socket.close();
                }
            } catch (IOException ie) {
               // A read failure closes this connection, and the loop moves on to the next queued
               // socket.
               Trace.println(Trace.TRACE_PRINT_ERROR, "Caught IO Exception in DeviceEventQueueListener.");
               Trace.printStackTrace(Trace.TRACE_PRINT_ERROR, ie);
               try {
                   socket.close();
               } catch (IOException ce) {
               }
            } catch (InterruptedException e) {
                // An interrupt is logged, and the loop goes back to waiting instead of ending the
                // thread.
                Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceEventQueueListener: " + e.toString());
            }
        }
    }
}
