/*
 * Command-line tool that builds a device event message from a device name and an event type, then
 * sends it over a TCP connection to a listener on localhost at the given port. Exceptions after
 * the argument check, including a non-numeric port or event type, are swallowed without a message.
 */
package zaltevo.shared;

import java.io.OutputStream;
import java.net.Socket;

//-----------------------------------------------------------------------------------
// Sends a device event message (event type and device name) to the local event listener port.

class NotifyEvent {

    public static void main (String args[]) {

        try {
                byte message[];
            if (args.length != 3) {
                // Expected: device name, event type, port number.
            System.out.println("Invalid Arguments. Exiting...");
            System.exit(-1);
        }

        message = buildEvntMessage(args[0], args[1]);

        Socket evntServSoc = new Socket("localhost", Integer.parseInt(args[2]));

        OutputStream evntServSocOs = evntServSoc.getOutputStream();

        evntServSocOs.write(message);
        evntServSocOs.close();
        evntServSoc.close();

        } catch (Exception e) { };
        // catch any exception silently.
    }

    public static byte[] buildEvntMessage(String deviceName, String evntType) {

       byte message[];
       byte deviceNameBuffer[];
       int i, j;
       int fileNameLngth;

       // Message layout is one byte of event type, then the name's byte length as four
       // little-endian bytes, then the name bytes; a 3-byte name gives an 8-byte message whose
       // length bytes are 3, 0, 0, 0.
       message = new byte[5 + deviceName.getBytes().length];
       // Only the low eight bits of the event type are kept, so "258" is sent as 2.
       message[0] = (byte) Integer.parseInt(evntType);
       fileNameLngth = deviceName.getBytes().length;
       message[1] = (byte) fileNameLngth;
       message[2] = (byte) (fileNameLngth >> 8);
       message[3] = (byte) (fileNameLngth >> 16);
       message[4] = (byte) (fileNameLngth >> 24);

       if( fileNameLngth > 0) {

           deviceNameBuffer = deviceName.getBytes();

           for(i = 5, j = 0; i < deviceNameBuffer.length + 5; i++) {
               message[i] = deviceNameBuffer[j++];
           }
       }

        return message;
    }
}
