package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
* The UTMDevice class represents a LUN on a storage controller which has the
* ability to transport commands to the controller's command queue.
* The LUN is called a "UTM-enabled LUN" or a "UTM Device".
*
*/
public class UTMDevice
{


   /**
    * Stays true until the library loads, so every constructor and static entry point can call
    * loadAgentLibrary.
    */
   private static boolean m_LoadAgentLibrary = true;

   /**
    * The size of UTM I/O buffers in bytes.
    */
   public static final int UTM_BLOCK_SIZE = 512;

   /**
    * The UTM magic cookie string.
    */
   public static final String UTM_MAGIC_COOKIE = "|MagicCookieEnablesfeaturesforRAIDManagement| |tnemeganaMDIARrofserutaefselbanEeikooCcigaM| UTM UTM UTM UTM    MTU MTU MTU MTU $";

   /**
    * The UTM request to obtain a UTM token value.
    */
   private static final int UTM_SYMBOL_REQUEST = 0x0001;

   public final String UTM_TOKEN_REQUEST_STRING = "Get UTM Token Value";

   // Message of the IOException thrown when a native I/O call fails.
   public static final String NATIVE_EXCEPTION = "Native IOException";

   /**
    * Times in milliseconds. The first poll waits 10, later polls grow by 200 up to 1000, and a
    * not-ready controller is retried every 1000 up to 120000 in total.
    */
   public static final int UTM_DEFAULT_WAIT_TIME = 10;
   private static final int UTM_DEFAULT_WAIT_TIME_INCREMENT = 200;
   private static final int UTM_DEFAULT_MAX_POLL_DELAY = 1000;
   private static final int UTM_NOT_READY_TIMEOUT = 120000;
   private static final int UTM_NOT_READY_SLEEP_TIME = 1000;
   public static final int UTM_MAX_BYTES_TO_READ = 128 * 1024;

   /**
    * Layout of a block written to the device: cookie at 0, request code at 128, two-byte length at
    * 132, host tag at 160, caller data at 168, command data from 184.
    */
   public static final int WRITE_HEADER_OFFSET = 128;
   public static final int WRITE_LENGTH_OFFSET = 132;
   public static final int WRITE_HOST_TAG_OFFSET = 160;
   public static final int WRITE_LUN_NUMBER_OFFSET = 164;
   public static final int WRITE_COMMAND_DATA_OFFSET = 184;

   public static final int UTM_CDB_WRITE_OFFSET = 168;


   /**
    * Layout of a response block: host tag at 32, UTM status at 40, SCSI status at 44, data length
    * at 48, data from 52. A token reply keeps the token at the same offset, 52.
    */
   public static final int READ_HOST_TAG_OFFSET = 32;
   public static final int READ_UTM_STATUS_OFFSET = 40;
   public static final int READ_SCSI_STATUS_OFFSET = 44;
   public static final int READ_DATA_LENGTH_OFFSET = 48;
   private static final int READ_DATA_OFFSET = 52;
   public static final int UTM_TOKEN_VALUE_OFFSET = 52;

   /**
    * Sense buffer offsets: the sense key is in the low nibble of byte 2, the additional sense code
    * at 12 and its qualifier at 13.
    */
   public static final int SENSE_KEY_OFFSET = 2;
   public static final int ADDITIONAL_SENSE_CODE_OFFSET = 12;
   public static final int ADDITIONAL_SENSE_CODE_QUALIFIER_OFFSET = 13;

   /**
    * Serves both as the LBA of the signature block and as the size of its buffer; 0x200 is 512,
    * one UTM block.
    */
   public static final int UTM_SIGNATURE_BLOCK = 0x200;
   /**
    * Signature block layout: string at 52, LUN status at 89, token LBA at 93, maximum I/O blocks
    * at 97, each int read big-endian.
    */
   private static final int UTM_SIGNATURE_STRING_OFFSET = 52;
   private static final int UTM_LUN_STATUS_OFFSET = 89;
   public static final int UTM_TOKEN_ACCESS_LBA_OFFSET = 93;
   public static final int UTM_MAX_IO_BLOCKS_OFFSET = 97;

   private static final String UTM_SIGNATURE_STRING = "Universal Transport Mechanism LUN";

   /**
    * The high bit of the UTM status word marks an error.
    */
   private static final int UTM_ERROR_MASK = 0x80000000;

   public static final int UTM_COMPLETE = 0x0000;
   private static final int UTM_IN_PROGRESS = 0x0001;
   private static final int UTM_TOKEN_ISSUED = 0x0002;

   private static final int UTM_SCSI_CHECK_CONDITION = 0x02;

   private static final int SENSE_LENGTH = 255;

   private static final int SENSE_KEY_DEVICE_NOT_READY = 2;
   private static final int SENSE_KEY_ILLEGAL_REQUEST = 5;
   private static final int SENSE_KEY_UNIT_ATTENTION = 6;

   /**
    * Retry limits for readWithRetry; each waited retry sleeps DEVICE_EVENT_THREAD_SLEEP_TIME (5000
    * ms).
    */
   private static final int MAX_RETRY_LIMIT_WITHOUT_WAIT = 10;
   private static final int MAX_RETRY_LIMIT_WITH_WAIT = 120;

   private static final long DEVICE_EVENT_THREAD_SLEEP_TIME = 5000L;

   /**
    * Shared by all instances; only generateHostTag changes it.
    */
   private static int m_HostTag = 0;

   /**
    * Debug traces print only the first 256 bytes of a buffer; trace level 49 prints the whole
    * buffer.
    */
   private static int TRACE_BUFFER_AMOUNT = 256;

   /**
    * Hash table that maps a UTM device name to the UTM Device Handle object that contains
    * the native handle.
    */
   private static Hashtable<String, UTMDeviceHandle> m_UTMHashTable = null;

   private int m_WaitTime = 0;      // how long to wait before reading a UTM response block again
   private int m_WaitTimeTotal = 0; // how long we've waited for a UTM response

   /**
    * Polling limit in milliseconds, set from the transaction timeout.
    */
   private int m_MaxWaitTime = 0;

   /*
    * File handle for reading/writing to device
    */
   private int m_Handle = -1;


   /**
    * Unique descriptor that represents the UTM device.
    * This is not final, because not all UTM devices have
    * a defined descriptor class.
    */
   private UTMDeviceDescriptor m_UTMDeviceDescriptor = null;

   /**
    * Shared native handle entry for this device from the hashtable.
    */
   private UTMDeviceHandle m_UTMDeviceHandle;

   /**
    * Name  of the UTM device.
    */
   private String m_UTMDeviceName;
   /**
    * A diagnostic-mode device holds its own native handle, outside the shared table and its locks.
    */
   private boolean m_IsDiagnosticMode = false;

   /*
    * If the RPC request is encoded by the JAVA RM Agent then this flag is set.
    */
   private boolean m_IsRPCEncodedTransaction = false;

   /*
    *  The request being sent and the reply being built by doUTMTransaction.
    */
   private XDRMessageIOV m_Request;
   private XDRMessageIOV m_Reply = null;

   /**
    * Token returned by the controller, used as the LBA for the command and its responses.
    */
   private int m_Token = 0;

   /**
    * Specifies if we should retry without wait when IO fails.
    */
   public static enum RetryReturn
   {
      NO_RETRY, RETRY_WITH_WAIT, RETRY_WITHOUT_WAIT,
   };

   /**
    * Do an IO with the specified device and with the specified
    * sendBuffer as the IO header, sending the specified dataBuffer
    * as data. The response from the device will be in the recvBuffer,
    * the response data will be in the dataBuffer.
    */
   private native void nativeDoSCSIInquiry( int fileHandle, 
                                            String deviceName,
                                            byte[] sendBuffer, 
                                            byte[] recvBuffer, 
                                            int timeout )
                                     throws IOException, NoSuchAlgorithmException;

   /**
    * Do an IO with the specified device and with the specified
    * sendBuffer as the IO header, sending the specified dataBuffer
    * as data. The response from the device will be in the recvBuffer,
    * the response data will be in the dataBuffer.
    */
   private native void nativeDoSendDiag( int fileHandle, 
                                         byte[] sendBuffer, 
                                         byte[] recvBuffer, 
                                         int dataDir,
                                         byte[] dataBuffer, 
                                         int timeout )
                                  throws IOException, NoSuchAlgorithmException;

   private native void nativeDoRecvDiag( int fileHandle, 
                           byte[] sendBuffer,
                           byte[] recvBuffer, 
                           int timeout ) throws IOException, NoSuchAlgorithmException;

   /**
    * Gets all of the UTM Deviuce candidates on the System.
    * These are devices that have the potential to be UTM Devices,
    * but need to be verified as UTM devices before they are used.
    */
   public static native String[] nativeGetAllUTMDeviceCandidates() throws IOException;

   /**
    * Gets all of the native disk devices available on the System.
    */
   public static native String[] nativeGetAllDiskDevices() throws IOException;

   /**
    * Opens a native UTM device, returns a native file handle to that UTM LUN.
    */
   private native int nativeOpen( String UTMDeviceName ) throws IOException;

   /**
    * Opens a native UTM device, returns a native file handle to that UTM LUN.
    */
   private native int nativeOpenx( String UTMDeviceName ) throws IOException;

   /**
    * Reads a UTM block from a UTM Device.
    */
   private native void nativeRead( int fd, long offset, byte buffer[], int len,
                                   byte[] senseBuffer, int senseBufferSize )
                            throws IOException;

   /**
    * Writes a UTM block to a UTM Device.
    */
   private native void nativeWrite( int fd, long offset, byte buffer[], int len )
                            throws IOException;

   /**
    * Closes a this UTM device.
    */
   private native void nativeClose( int fd );

   /**
    * Gets the OS lun name for this LUN
    */
   private native String nativeGetOSNameForLUN( int controllerNumber, 
                                                 String patternString,
                                                 String interfaceType );

   /**
    * Gets the name of this host.
    */
   private native static String nativeGetHostName() throws NoSuchAlgorithmException;

   /**
    * Gets the type of this host.
    */
   private native static String nativeGetHostType() throws NoSuchAlgorithmException;

   /**
    * The standard constructor, which creates a UTMDevice object
    * and opens a file handle to this UTM LUN. If the handle cannot be
    * obtained, then an IOException is thrown.
    */
   public UTMDevice( UTMDeviceDescriptor utmDeviceDescriptor ) throws IOException
   {
      // load the native library in case no static method has done so yet

      loadAgentLibrary();

      m_UTMDeviceDescriptor = utmDeviceDescriptor;
      m_UTMDeviceName = utmDeviceDescriptor.getUTMDeviceName();
      open(m_UTMDeviceName);

      if ( Trace.isTracing(Trace.TRACE_PRINT_ERROR) )
      {
         Trace.println(Trace.TRACE_PRINT_ERROR,
                       "UTMDevice: Opened device "
                       + m_UTMDeviceDescriptor.getUTMDeviceName()
                       + ": handle " + m_Handle);
      }
   }

   /**
    * The constructor used for UTM Device candidates. Creates
    * a UTMDevice object with a null unique descriptor.
    */
   public UTMDevice( String utmDeviceCandidate ) throws IOException
   {
      // load the native library in case no static method has done so yet

      loadAgentLibrary();

      m_UTMDeviceDescriptor = null;
      m_UTMDeviceName = utmDeviceCandidate;
      if ( Trace.isTracing(Trace.TRACE_PRINT_ERROR) )
         Trace.println(Trace.TRACE_PRINT_ERROR,
                       "UTMDevice: constructor for UTM candidate "
                       + m_UTMDeviceName);
      m_UTMDeviceHandle = m_UTMHashTable.get(m_UTMDeviceName);
      open(m_UTMDeviceName);
   }

   /**
    * Leaves the device unopened; read and write need open() first.
    */
   public UTMDevice()
   {
      loadAgentLibrary();
   }
   
   /**	
    * Creates a UTMDevice without a descriptor. In diagnostic mode the
    * device is opened with nativeOpenx, otherwise with nativeOpen.
    */
   public UTMDevice(String utmDeviceName, boolean diagnosticMode) throws IOException
   {
      m_IsDiagnosticMode = diagnosticMode;
      Trace.println(Trace.TRACE_PRINT_ERROR, "UTMDevice: diagnostic mode constructor");
 
      loadAgentLibrary();

      m_UTMDeviceDescriptor = null;
      m_UTMDeviceName = utmDeviceName;      
      // The diagnostic handle is not entered in the shared table, so close() closes it directly.
      if(m_IsDiagnosticMode) {
         m_Handle = nativeOpenx(m_UTMDeviceName);
      }      
      else {
         m_Handle = nativeOpen(m_UTMDeviceName);
      }
   }
   

   /**
    *
    * Tries to load the agent library SMagent
    *
    */
   public static void loadAgentLibrary()
   {
      if ( ! m_LoadAgentLibrary )
      {
         return;
      }
      try
      {
         Trace.println(Trace.TRACE_PRINT_ERROR, "Attempting to load the SMagent library.");
         // A missing library raises UnsatisfiedLinkError, an Error rather than an Exception, so it
         // reaches the caller instead of the catch below.
         System.loadLibrary("SMagent");
         Trace.println(Trace.TRACE_PRINT_ERROR, "Successfully loaded the SMagent library.");

         m_UTMHashTable = new Hashtable<String, UTMDeviceHandle>();
         // The flag is cleared only after a successful load, so a failed attempt is retried on the
         // next call. The table is created only once the library is loaded.
         m_LoadAgentLibrary = false;
      }
      catch( Exception e )
      {
         Trace.println(Trace.TRACE_PRINT_ERROR, "Error loading library SMagent. Exception was: " + e.getMessage());
      }
   }



   /**
    * Loads the agent library and calls the native host type query;
    * returns true unless that call throws.
    */
   public static boolean isImplementationDefined() throws NoSuchAlgorithmException
   {
      loadAgentLibrary();
      nativeGetHostType();
      return true;
   }


   /**
    * Get all the UTM Devices on the System. To get a list of UTM Devices
    * we must first get a list of candidates and then see which candidates
    * are UTM Devices. A Hashtable of all the properly formed UTM Devices
    * is returned.
    */
   public static Hashtable<String, UTMDeviceDescriptor> getAllUTMDevices() throws IOException
   {
      byte signatureBlock[] = new byte[UTM_SIGNATURE_BLOCK];
      int utmTokenLBA = 0, maxIOBlocks = 0;
      String[] msgs=new String[2];
      String utmDeviceName = null;

      Vector<UTMDeviceDescriptor> devices = new Vector<UTMDeviceDescriptor>();

      //load the agent library if not loaded
      loadAgentLibrary();
      String[] utmDeviceCandidates = nativeGetAllUTMDeviceCandidates();
      if (utmDeviceCandidates == null)
      {
         Trace.println(Trace.TRACE_PRINT_ERROR, "No devices found! - Exiting w/ status of -2");
         //message if there is problem.
         AgentServer.appendMessage(AgentServer.STDERR, AgentResource.getString("NO_CONTROLLERS_FOUND"));
         AgentServer.outputAllMessages();
         // A null candidate list returns null rather than an empty table; an empty list yields an
         // empty table.
         return null;
      }

      Trace.println(Trace.TRACE_PRINT_ERROR, "UTMDevice: There are "
                                        + utmDeviceCandidates.length
                                        + " Device Candidates");

      for( int i = 0; i < utmDeviceCandidates.length; i++ )
      {
         utmDeviceName = utmDeviceCandidates[i];
         Trace.println(Trace.TRACE_PRINT_ERROR, "UTMDevice: utmDeviceCandidate is " + utmDeviceName
                                           + " lenght is " + utmDeviceName.length());

         if( isUTMDevice(utmDeviceName, signatureBlock, false) )
         {
            // isUTMDevice fills signatureBlock, which is shared across candidates. The token LBA
            // and block limit must be taken now, before the next candidate overwrites it.
            utmTokenLBA = bytesToInt(signatureBlock,  UTM_TOKEN_ACCESS_LBA_OFFSET);
            Trace.printf(Trace.TRACE_PRINT_ERROR, "UTMDevice " + utmDeviceName + ": Token LBA = 0x%x", utmTokenLBA);
            maxIOBlocks = bytesToInt(signatureBlock, UTM_MAX_IO_BLOCKS_OFFSET);
            Trace.println(Trace.TRACE_PRINT_ERROR, "UTMDevice " + utmDeviceName + ": Max I/O Blocks = " + maxIOBlocks);
            msgs[0]=utmDeviceName;
            msgs[1]=AgentResource.getString("ACTIVATING");
            AgentServer.appendMessage(AgentServer.STDOUT, 
                             MessageFormat.format(AgentResource.getString("DISPLAY_MSG"), msgs));
            devices.addElement(new UTMDeviceDescriptor(utmDeviceName, utmTokenLBA, maxIOBlocks));
         }
         else
         {
            /*
             * Not a UTM device: report it as skipped.
             */
            msgs[0]=utmDeviceName;
            msgs[1]=AgentResource.getString("SKIPPING");
            AgentServer.appendMessage(AgentServer.STDOUT, 
                             MessageFormat.format(AgentResource.getString("DISPLAY_MSG"), msgs));
         }
      }

      Trace.println(Trace.TRACE_PRINT_ERROR, "UTMDevice: There are "
                    + devices.size() + " UTM LUNS");

      Hashtable<String, UTMDeviceDescriptor> uniqueDeviceDescriptor = new Hashtable<String, UTMDeviceDescriptor>(devices.size());
      for (UTMDeviceDescriptor descriptor: devices)
      {
         // Keyed by device name, so a name listed twice keeps the last descriptor.
         uniqueDeviceDescriptor.put(descriptor.getUTMDeviceName(), descriptor);
      }
      return uniqueDeviceDescriptor;
   }


   /**
    * This method is used by the UTM Device candidates to see whether
    * they are part of the UTMDevices.  It takes a utmDeviceCandidate
    * and reads their signature block to see what their signature is
    * and whether they are a member of the UTM Family.
    *
    * return  boolean    true indicates that a          false means that
    *                    device is a UTM device.        device is not a utm device
    */
   public static boolean isUTMDevice( String utmDeviceCandidate, byte signatureBlock[], 
                                      boolean isRetry ) throws IOException
   {
      UTMDevice utmDevice = null;
      String utmSignature = null;
      int lunStatus = 0;
      byte[] senseBuffer = new byte[SENSE_LENGTH];
      Arrays.fill( senseBuffer, (byte)0 );

      try
      {
         // The candidate constructor goes through open(). If the name is already open, this reuses
         // the shared handle, and close() below only lowers its count. If the constructor fails,
         // utmDevice is still null and the method returns false.
         utmDevice = new UTMDevice(utmDeviceCandidate);
         if ( isRetry )
         {
            // isRetry selects readWithRetry, which may wait many minutes on a failing device; the
            // plain read fails on the first error.
            utmDevice.readWithRetry(UTM_SIGNATURE_BLOCK, signatureBlock, 1, senseBuffer, 
                                    senseBuffer.length );
         }
         else
         {
            utmDevice.read(UTM_SIGNATURE_BLOCK, signatureBlock, 1, senseBuffer, senseBuffer.length);
         }

         if ( Trace.isTracing( 49 ) )
         {
            Trace.startGroup( 49 );
            Trace.println(49, "UTMDevice: Attempted to read Signature Block" );
            Trace.printBuffer(49, "", signatureBlock );
            Trace.endGroup( 49 );
         }
         else if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
         {
            Trace.startGroup(Trace.TRACE_PRINT_DEBUG);
            Trace.println(Trace.TRACE_PRINT_DEBUG, "UTMDevice: Attempted to read Signature Block" );  
            Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "", signatureBlock, 0, TRACE_BUFFER_AMOUNT );
            Trace.endGroup(Trace.TRACE_PRINT_DEBUG);
         }
      }
      catch( IOException ioe )
      {
         // Only I/O failures count as "not a UTM LUN"; runtime exceptions pass to the caller.
         if ( utmDevice != null )
         {
            utmDevice.close();
         }
         
         Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: IOException reading device, so device is not a UTM lun" );
         return( false );
      }

      /*
       * At this point, we'll have a signature block. Close the UTM device.
       */
      utmDevice.close();

      // Compares the 33 characters at offset 52, bytes 52 to 84. The String is decoded with the
      // platform default charset.
      utmSignature = new String(signatureBlock, UTM_SIGNATURE_STRING_OFFSET, UTM_SIGNATURE_STRING.length());

      try
      {
         Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Device signature = " 
                        + Trace.bytesToString(utmSignature.getBytes()).toUpperCase());         
      }
      catch ( Exception e )
      {
         Trace.println(Trace.TRACE_PRINT_DEBUG, "UTMDevice: Exception in converting signature bytes to string.");
      }


      Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: UTM    signature = "
                     + Trace.bytesToString(UTM_SIGNATURE_STRING.getBytes()).toUpperCase());      

      if( !utmSignature.equals(UTM_SIGNATURE_STRING) )
      {
         return( false );
      }

      /*  Device is a UTM lun type, now check the status  */
      lunStatus = bytesToInt(signatureBlock, UTM_LUN_STATUS_OFFSET);
      // Only a LUN status of 0 is accepted; any other value means the LUN is skipped.
      if( lunStatus != 0 )
      {
         Trace.println(Trace.TRACE_PRINT_ERROR, "UTMDevice " + utmDeviceCandidate
                       + ": LUN Status = " + lunStatus + ", skipping");
         return( false );
      }

      return( true );
   }

   /**
    * Gets the UTMDeviceDescriptor for the UTM lun.
    */
   public UTMDeviceDescriptor getUTMDeviceDescriptor()
   {
      return (m_UTMDeviceDescriptor);
   }

   /**
    * Gets the native file handle for the UTM lun, so that arbitrary IO can be
    * performed to this UTM lun. An already open handle for the same device
    * is shared and its open count is incremented.
    */
   public void open( String deviceName ) throws IOException
   {
      Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Opening device " + deviceName );


      // Requires a successful loadAgentLibrary, since the table is created only then. All
      // open-count changes happen under this lock.
      synchronized( m_UTMHashTable )
      {
         // Entries are keyed by m_UTMDeviceName, which every constructor sets before calling open;
         // deviceName is used only for the native open.
         m_UTMDeviceHandle = m_UTMHashTable.get(m_UTMDeviceName);

         if (m_UTMDeviceHandle != null)
         {
            if ( Trace.isTracing(Trace.TRACE_PRINT_DEBUG) )
            {
               Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Pseudo-open on device " + deviceName );
            }

            m_Handle = m_UTMDeviceHandle.getDeviceHandle();
            m_UTMDeviceHandle.incrementOpenCount();
         }
         else
         {
            if ( Trace.isTracing(Trace.TRACE_PRINT_DEBUG) )
            {
              Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Device open on device " + deviceName );
            }

            try
            {
               m_Handle = nativeOpen( deviceName );
            }
            catch( IOException ioe )
            {
               // More than 200 entries is taken as the likely cause and reported to stderr.
               if (m_UTMHashTable.size()>200)
               {
                  AgentServer.appendMessage(AgentServer.STDERR, AgentResource.getString("TOO_MANY_OPEN_DEVICES"));
               }
               // The native message is replaced by NATIVE_EXCEPTION, and no table entry is made on
               // failure.
               throw new IOException( UTMDevice.NATIVE_EXCEPTION);
            }

            m_UTMDeviceHandle = new UTMDeviceHandle(m_UTMDeviceName, m_Handle);
            m_UTMHashTable.put(m_UTMDeviceName, m_UTMDeviceHandle);

         }

      }


   }

   /**
    * Closes the native file handle for the UTM lun.
    */
   public void close()
   {
      Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Closing handle " + m_Handle );

      synchronized( m_UTMHashTable )
      {
         // a diagnostic-mode device has its own handle, never the shared entry
         m_UTMDeviceHandle = m_IsDiagnosticMode ? null : m_UTMHashTable.get(m_UTMDeviceName);

         if ( m_UTMDeviceHandle != null )
         {
            int count = m_UTMDeviceHandle.getOpenCount();
            count--;

            Trace.println( Trace.TRACE_PRINT_ERROR,
                           "UTMDevice: openCount on "
                           + m_UTMDeviceName
                           + " = "
                           + count);

            // The count is compared before decrementing. An entry at 1 is removed and its native
            // handle closed instead of dropping to 0. m_Handle becomes -1 only in this branch.
            if ( count <= 0 )
            {
               m_UTMDeviceHandle = m_UTMHashTable.remove(m_UTMDeviceName);
               nativeClose( m_Handle );
               m_Handle = -1;
               Trace.println( Trace.TRACE_PRINT_ERROR,
                              "UTMDevice: Removed hashtable entry for " + m_UTMDeviceName);
            }
            else
            {
               m_UTMDeviceHandle.decrementOpenCount();
            }
         }
         else // no hashtable entry - close the native handle anyway
         {
            // Diagnostic-mode handles, and handles whose entry was already removed by
            // removeDeviceHandleFromHashTable, are closed here directly.
            nativeClose( m_Handle );
         }
      }
   }


   public String getOSNameForLUN(int controllerNumber, String patternString, String interfaceType)
   {
      Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: calling getOSNameForLUN ");
      return( nativeGetOSNameForLUN( controllerNumber, patternString, interfaceType ));
   }



   public String getHostName() throws NoSuchAlgorithmException
   {
      Trace.println(Trace.TRACE_PRINT_DEBUG, "Calling nativeGetHostName ");
      return( nativeGetHostName() );
   }


   public class HCANoMatchingHostTypeException extends Exception {
      HCANoMatchingHostTypeException (String msg) { super(msg); }
   }

   public String getHostType(Set<String> hostTypesFromReadDescriptor) 
         throws NoSuchAlgorithmException, HCANoMatchingHostTypeException
   {
      //
      // First attempt to get host attributes, which could be from native HCA code or 
      // legacy methods, and call getBestHostType() to get the best match for the 
      // operating system.
      //
      Trace.println(57, 
            "UTMDevice: Calling nativeGetHostType to get key-value pairs");
      String hostType = UTMDevice.nativeGetHostType();
      String osHostType = null;
      
      // If the HCA returned the new key-value pair format, call into the generic parsing method.
      if (hostType != null && hostType.contains(";"))
      {
         // A ';' marks the key-value format. If it cannot be parsed, osHostType stays null and the
         // method throws below.
         HCAHostAttributes hostAttrib = null;
         try 
         {
            hostAttrib = new HCAHostAttributes(hostType);
            osHostType = hostAttrib.getBestHostType(hostTypesFromReadDescriptor);
         }
         catch (IllegalArgumentException e)
         {
            Trace.println(Trace.TRACE_PRINT_ERROR, 
                  "UTMDevice: HCAHostAttributes.getBestHostType could not parse string from " +
                  "nativeGetHostType(): '" + hostType + "'");
         }
      }
      else // Legacy host type field.
      {
         // A null from the native call also ends up here and leads to the exception.
         osHostType = hostType;
         Trace.println(57, 
               "UTMDevice: nativeGetHostType returned legacy host type field.");
      }
      
      // Now the host type is set, so validate it against the acceptable host types.
      if (osHostType == null || !hostTypesFromReadDescriptor.contains(osHostType))
      {
         // The result must be one of the caller's host types, so an empty set always throws.
         Trace.println(Trace.TRACE_PRINT_ERROR, 
               "UTMDevice: !!!!!!!!!!!!!!!\n" +
               "getHostType could not find a valid host type match from the storage array's " +
               "acceptable host types. Throwing HCANoMatchingHostTypeException");

         throw(new HCANoMatchingHostTypeException(
            "Cannot attempt registration of host type " + (osHostType == null ? "" : osHostType)));
      }
      else
      {
         // The storage array can accept the host match from the operating 
         // system, so return this value to attempt registration.
         Trace.println(57, 
               "UTMDevice: Using host type "+osHostType);
         return( osHostType );
      }
   }


   /**
    * Performs a native read operation on a UTM lun.
    */
   public void read( int lba, byte buffer[], int len, byte[] senseBuffer, 
                     int senseBufferSize) throws IOException
   {
      try
      {
         if ( ! m_IsDiagnosticMode )
         {
            // Instances with the same device name share one native handle. Locking its entry keeps
            // their reads and writes from interleaving, and re-reading m_Handle picks up the
            // shared value. Requires a prior open().
            synchronized(m_UTMDeviceHandle)
            {
               m_Handle = m_UTMDeviceHandle.getDeviceHandle();
               Trace.println(Trace.TRACE_PRINT_DEBUG, "UTMDevice: Attempted to read Signature Block for the device " + m_UTMDeviceName );
               nativeRead( m_Handle, lba, buffer, len, senseBuffer, senseBufferSize );
            }
         }
         else
         {
            Trace.println(Trace.TRACE_PRINT_DEBUG, "UTMDevice: Attempted to read Signature Block for the device " + m_UTMDeviceName );
            // Diagnostic mode uses its own handle and takes no lock.
            nativeRead( m_Handle, lba, buffer, len, senseBuffer, senseBufferSize );            
         }
      }
      catch( IOException ioe )
      {
         // The native message is dropped; readWithRetry decides from senseBuffer, not from the
         // exception text.
         throw( new IOException( UTMDevice.NATIVE_EXCEPTION ) );
      }

   }

   /**
    * This method makes the decision whether or not the read should be retried,
    * based on the sense key.  An illegal request is not retried.  A unit
    * attention is retried immediately.  A device not ready, or any other
    * sense key, is retried after waiting for some time.
    * 
    */ 
   private RetryReturn isReadRetryRequired( byte[] senseBuffer )
   {
      RetryReturn retryReturn = null;
      // The sense key is the low four bits of byte 2: 0x25 gives 5 (illegal request), 0x06 gives 6
      // (unit attention). A buffer still all zero gives key 0, which falls to the retry-with-wait
      // branch.
      int senseKey = 0x0F & senseBuffer[SENSE_KEY_OFFSET];

      if ( senseKey == SENSE_KEY_ILLEGAL_REQUEST )
      {
         retryReturn = RetryReturn.NO_RETRY;
      }
      else if ( senseKey == SENSE_KEY_UNIT_ATTENTION )
      {
         retryReturn = RetryReturn.RETRY_WITHOUT_WAIT;
      }
      else if ( senseKey == SENSE_KEY_DEVICE_NOT_READY )
      {
         retryReturn = RetryReturn.RETRY_WITH_WAIT;
      }
      else
      {
         /*
          * Any other sense key is retried with wait.
          */
         retryReturn = RetryReturn.RETRY_WITH_WAIT;
      }
      return retryReturn;
   }

   public void readWithRetry( int lba, byte buffer[], int len,
      byte[] senseBuffer, int senseBufferSize ) throws IOException
   {
      /* 
       * A failed read is retried up to MAX_RETRY_LIMIT_WITH_WAIT times,
       * sleeping DEVICE_EVENT_THREAD_SLEEP_TIME msec between tries, or up to
       * MAX_RETRY_LIMIT_WITHOUT_WAIT times with no wait, depending on the
       * sense key.  The retry count is shared by both kinds of retry.
       */
      int maxRetryLimit = 0;
      long sleepTime = 0;
      // i counts both kinds of retry together, and the limit compared is the one chosen by the
      // latest sense key. After 12 waited retries, a unit attention fails at once (12 >= 10).
      // Waited retries alone take at least 120 × 5000 ms = 600 s.
      int i = 0;
      RetryReturn retryReturn = RetryReturn.RETRY_WITH_WAIT;

      do
      {
         try
         {
            // senseBuffer is not cleared between attempts.
            read( lba, buffer, len, senseBuffer, senseBufferSize );
            retryReturn = RetryReturn.NO_RETRY;
         }
         catch( IOException ioe )
         {
            Trace.println(Trace.TRACE_PRINT_DEBUG, "UTMDevice: IO exception while read"
                          + " with retry for device " + m_UTMDeviceName);

            Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "Read command failed with "
                              + "Sense buffer:", senseBuffer);

            retryReturn = isReadRetryRequired( senseBuffer );

            if ( retryReturn == RetryReturn.NO_RETRY )
            {
               Trace.println(Trace.TRACE_PRINT_DEBUG, "Read command for device "
                             + m_UTMDeviceName + " failed with check condition"
                             + " which is not retryable.");
               throw( ioe );
            }
            else if ( retryReturn == RetryReturn.RETRY_WITHOUT_WAIT )
            {
               Trace.println(Trace.TRACE_PRINT_DEBUG,"Read command for device "
                             + m_UTMDeviceName + " will be retried without "
                             + "wait.");
               sleepTime = 0;
               maxRetryLimit = MAX_RETRY_LIMIT_WITHOUT_WAIT;
            }
            else if ( retryReturn == RetryReturn.RETRY_WITH_WAIT )
            {
               Trace.println(Trace.TRACE_PRINT_DEBUG,"Read command for device "
                             + m_UTMDeviceName + " will be retried with wait.");
               sleepTime = DEVICE_EVENT_THREAD_SLEEP_TIME;
               maxRetryLimit = MAX_RETRY_LIMIT_WITH_WAIT;
            }
            else
            {
               throw ioe;
            }
            if ( i < maxRetryLimit )
            {
               try
               {
                  // An interrupt is only traced; the retry still happens.
                  Thread.sleep( sleepTime );
               }
               catch( InterruptedException ie )
               {
                  Trace.println( Trace.TRACE_PRINT_DEBUG,
                                 "New Device Agent sleep was interrupted" );
               }
               Trace.println(Trace.TRACE_PRINT_DEBUG, "Retrying reading the device "
                             + m_UTMDeviceName + " so far tried it " + ++i 
                             + " times");
            }
            else
            {
               throw ioe;
            }
         }
      } while( retryReturn != RetryReturn.NO_RETRY );
   }

   /**
    * Performs a native write operation on a UTM lun.
    */
   public void write( int lba, byte buffer[], int len ) throws IOException
   {
      try
      {
         if ( ! m_IsDiagnosticMode )
         {
            synchronized(m_UTMDeviceHandle)
            {
               m_Handle = m_UTMDeviceHandle.getDeviceHandle();
               nativeWrite( m_Handle, lba, buffer, len );
            }

         }
         else
         {
            nativeWrite( m_Handle, lba, buffer, len );
         }
      }
      catch( Exception e )
      {
         // Unlike read, any Exception, not only IOException, becomes the generic IOException.
         throw( new IOException( UTMDevice.NATIVE_EXCEPTION ) );
      }

   }

   public void doSCSIInquiry( byte[] sendBuffer, byte[] recvBuffer, int timeout ) 
         throws IOException, NoSuchAlgorithmException
   {
         nativeDoSCSIInquiry( m_Handle, m_UTMDeviceName, sendBuffer, recvBuffer, timeout );
   }

   public void doSendDiag( byte[] sendBuffer, byte[] recvBuffer, int dataDir,
                           byte[] dataBuffer, int timeout ) 
      throws IOException, NoSuchAlgorithmException
   {
         nativeDoSendDiag( m_Handle, sendBuffer, recvBuffer, dataDir, dataBuffer, timeout );
   }

   public void doRecvDiag( byte[] sendBuffer, byte[] recvBuffer, int timeout ) 
      throws IOException, NoSuchAlgorithmException
   {
         nativeDoRecvDiag( m_Handle, sendBuffer, recvBuffer, timeout );
   }

   /**
    * Does a UTM Transaction using a UTM Device. A XDRMessageIOV needs to be passed in
    * which is the transaction we want to send. The response of the transaction can
    * be retrieved out of the message which is returned.
    */
   public XDRMessageIOV doUTMTransaction( XDRMessageIOV request, int timeout ) throws IOException, RPCError
   {
      byte reply[] = new byte[UTM_BLOCK_SIZE];
      byte[] utmReadBlock = null;
      int bufSize;

      byte[] senseBuffer = new byte[SENSE_LENGTH];
      Arrays.fill( senseBuffer, (byte)0 );

      // Once set, this flag stays true for this object, so every later getFirstUTMOutputBlock call
      // on it takes the RPC path and needs m_Request.
      m_IsRPCEncodedTransaction = true;
      m_Request = request;

      // This is used for non-rpc requests (not used now).  
      //
      // For RPC requests, set the request to null and assume the 
      // rpc has been put in the transaction header already.
      utmReadBlock = getFirstUTMOutputBlock( timeout, null );

      m_Reply = new XDRMessageIOV();

      /*
      * Need to check the response for remaining data (check on device command status).
      */

      int totalToRead = bytesToInt(utmReadBlock, READ_DATA_LENGTH_OFFSET);
      // A length of 0 gives an empty reply buffer, skips the loop and adds an empty last buffer. A
      // length with the high bit set reads as negative, and the array allocation throws
      // NegativeArraySizeException.
      int bytesLeft = totalToRead;

      // The first block holds at most 512 - 52 = 460 data bytes after the response header. For a
      // total of 1000 bytes, 460 come from this block and 540 remain.
      bufSize = Math.min( totalToRead, UTMDevice.UTM_BLOCK_SIZE-READ_DATA_OFFSET );

      reply = new byte[bufSize];
      for ( int i=0; i<bufSize; i++ )
      {
         reply[i] = utmReadBlock[READ_DATA_OFFSET+i];
      }

      /*
       * If there is more data to read, read it.
       */
      bytesLeft -= bufSize;
      while( bytesLeft > 0 )
      {
         /*
          * Save the last buffer in the response.
          */
         m_Reply.addFullBuffer( reply );

         // Each pass reads at most AgentServer.m_UtmMaxBytesToRead bytes. The previous buffer is
         // saved as full at the top of the loop, so only the final buffer is ever partial.
         bufSize = Math.min( bytesLeft, AgentServer.m_UtmMaxBytesToRead );

         // Rounded up to whole blocks: 540 bytes need (540 + 511) / 512 = 2 blocks, so 1024 bytes
         // are read though only 540 are valid.
         int utmBlocksToRead = (bufSize+UTM_BLOCK_SIZE-1) / UTM_BLOCK_SIZE;

         reply = new byte[utmBlocksToRead * UTM_BLOCK_SIZE];

         if ( Trace.isTracing(Trace.TRACE_PRINT_DEBUG)
              || Trace.isTracing(49) )
         {
            Trace.println( Trace.TRACE_PRINT_ERROR, "UTMDevice: length remaining = " + bytesLeft + " bytes, need to read " + utmBlocksToRead + " blocks");
            Trace.println( Trace.TRACE_PRINT_ERROR, "UTMDevice: max read IO size = " + AgentServer.m_UtmMaxBytesToRead/1024 + "k bytes");
         }

         // Continuation data is read from the token LBA; the length argument counts blocks, not
         // bytes.
         read( m_Token, reply, utmBlocksToRead, senseBuffer, SENSE_LENGTH );

         if ( Trace.isTracing( 49 ) )
         {
            Trace.startGroup( 49 );
            Trace.printBuffer( 49, "UTMDevice: Data read", reply );
            Trace.endGroup( 49 );
         }
         else if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
         {
            Trace.startGroup( Trace.TRACE_PRINT_DEBUG );
            Trace.printBuffer( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Data read", reply, 0, TRACE_BUFFER_AMOUNT );
            Trace.endGroup( Trace.TRACE_PRINT_DEBUG );
         }
          
         bytesLeft -= bufSize;
      }

      // At this point we read all data; only the valid part of the last buffer is added
      m_Reply.addLastBuffer( reply, bufSize );
      Trace.println( Trace.TRACE_PRINT_ERROR, "UTMDevice: Built reply, length " + m_Reply.getMessageSize());
      return m_Reply;
   }

   /*
    * Get the first UTM block back from the device.
    *
    * Write the CDB to the LUN.
    * Then read the UTM token.
    * Then write the request to the command queue of the LUN.
    * Then poll for completion of that request.
    * If the controller reports not ready, resend the request.
    * Once completion occurs for that request, send back the
    * data in the buffer.
    */

   public byte[] getFirstUTMOutputBlock(int timeout, byte[] data ) 
                      throws IOException, RPCError
   {
      byte[] signatureBlock = new byte[UTM_SIGNATURE_BLOCK];
      byte[] writeBuffer = null;
      byte[] readBuffer = new byte[UTM_BLOCK_SIZE];

      int requestAndCDBLength = 0;
      int numberOfUTMBlocksNeeded = 0;

      int utmTokenLBA = 0;
      int utmStatus = 0;
      int hostTag = 0;

      int notReadyTimeOut = 0;

      // timeout is in seconds; 30 gives a 30000 ms polling limit for readRetryWait.
      m_MaxWaitTime = timeout * 1000;

      //load the agent library if not loaded!
      loadAgentLibrary();

      byte[] senseBuffer = new byte[SENSE_LENGTH];
      Arrays.fill( senseBuffer, (byte)0 );


      /*
       * Write the Symbol access command to get the token.
       */

      boolean isControllerReady = false;
      do
      {
         // If this is an RPC message, then we have to deal with the buffer
         // a little differently since the data is coming in from an external
         // source into a buffer we now have to create.

         if( m_IsRPCEncodedTransaction )
         {
            requestAndCDBLength = m_Request.getMessageSize();

            // Allocate a buffer large enough for the header and the request,
            // rounded up to whole UTM blocks.

            numberOfUTMBlocksNeeded = ( ( requestAndCDBLength + WRITE_COMMAND_DATA_OFFSET + UTM_BLOCK_SIZE - 1 ) / UTM_BLOCK_SIZE );

            // Header plus request, rounded up to whole blocks. A 400-byte request needs (400 + 184
            // + 511) / 512 = 2 blocks, a 1024-byte buffer; a 328-byte request fits exactly in one
            // block.
            writeBuffer = new byte[UTM_BLOCK_SIZE * numberOfUTMBlocksNeeded];
         }
         else
         {
            // the header, the CDB and the token request fit in one block
            numberOfUTMBlocksNeeded = 1;
            writeBuffer = new byte[UTM_BLOCK_SIZE];
         }

         for ( int i = 0; i < WRITE_COMMAND_DATA_OFFSET; i++ )
            writeBuffer[i] = 0;


         // The request code goes at WRITE_HEADER_OFFSET (128), and the magic cookie is then
         // written from offset 0. The cookie must end before offset 128. setAsciiBytes clips only
         // at the end of the buffer, so a longer cookie would overwrite the request code.
         intTo4Bytes( UTM_SYMBOL_REQUEST, writeBuffer, WRITE_HEADER_OFFSET );
         setAsciiBytes( UTM_MAGIC_COOKIE, writeBuffer, 0x00 );

         hostTag = generateHostTag();
         intTo4Bytes( hostTag, writeBuffer, WRITE_HOST_TAG_OFFSET );

         // Caller data starts at UTM_CDB_WRITE_OFFSET (168). Anything past 16 bytes reaches offset
         // 184 and is overwritten by the token request string written next.
         if ( !m_IsRPCEncodedTransaction && data != null )
         {
            for ( int index = 0; index < data.length; index++ )
            {
               writeBuffer[UTM_CDB_WRITE_OFFSET+index] = data[index];
            }
         }

         setAsciiBytes( UTM_TOKEN_REQUEST_STRING, writeBuffer, WRITE_COMMAND_DATA_OFFSET );

         // m_UTMDeviceDescriptor must be set, so only a device built from a descriptor can run a
         // transaction. The candidate and diagnostic constructors leave it null.
         utmTokenLBA = m_UTMDeviceDescriptor.getUTMTokenLBA();

         if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
         {
            Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Before token write - validating device is still a UTM Lun: " + m_UTMDeviceDescriptor.getUTMDeviceName() );
         }

         // isUTMDevice opens and closes the device by name. Because this object already holds an
         // open count on the shared handle, that only raises and lowers the count and leaves the
         // handle used below open. The signature must still match and the LUN status must still be
         // 0, otherwise nothing is written.
         if ( !UTMDevice.isUTMDevice( m_UTMDeviceDescriptor.getUTMDeviceName(), signatureBlock, false ) )
         {
            if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
            {
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
               Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Before token write - device is NO LONGER a UTM Lun: " + m_UTMDeviceDescriptor.getUTMDeviceName() );
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
            }
            throw new IOException( "Device is NO LONGER a UTM Lun" );
         }
         else
         {
            if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
            {
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
               Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Before token write - device is STILL a UTM Lun: " + m_UTMDeviceDescriptor.getUTMDeviceName() );
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
            }
         }

         if ( Trace.isTracing( 49 ) )
         {
            Trace.startGroup( 49 );
            Trace.printf( 49, "UTMDevice: Issuing the token write command to block 0x%x", utmTokenLBA );
            Trace.printBuffer( 49, "", writeBuffer );
            Trace.endGroup( 49 );
         }
         else if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
         {
            Trace.startGroup( Trace.TRACE_PRINT_DEBUG );
            Trace.printf( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Issuing the token write command to block 0x%x", utmTokenLBA );
            Trace.printBuffer( Trace.TRACE_PRINT_DEBUG, "", writeBuffer, 0, TRACE_BUFFER_AMOUNT );
            Trace.endGroup( Trace.TRACE_PRINT_DEBUG );
         }

         // Only the first block is written to the token LBA, even when writeBuffer spans several
         // blocks. That block carries the cookie, request code, host tag and token request string.
         write( utmTokenLBA, writeBuffer, 1 );
          
         Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Token write complete" );
         read( utmTokenLBA, readBuffer, 1, senseBuffer, senseBuffer.length );

         if ( Trace.isTracing( 49 ) )
         {
            Trace.startGroup( 49 );
            Trace.printf( 49, "UTMDevice: Issued the token read command to block 0x%x", utmTokenLBA );
            Trace.printBuffer( 49, "", readBuffer );
            Trace.endGroup( 49 );
         }
         else if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
         {
            Trace.startGroup( Trace.TRACE_PRINT_DEBUG );
            Trace.printf( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Issued the token read command to block 0x%x", utmTokenLBA );
            Trace.printBuffer( Trace.TRACE_PRINT_DEBUG, "", readBuffer, 0, TRACE_BUFFER_AMOUNT );
            Trace.endGroup( Trace.TRACE_PRINT_DEBUG );
         }

         utmStatus = bytesToInt( readBuffer, READ_UTM_STATUS_OFFSET );

         // Any status other than UTM_TOKEN_ISSUED (2) ends the transaction here; a missing token
         // is not retried.
         if ( utmStatus != UTM_TOKEN_ISSUED )
         {
            Trace.printf( Trace.TRACE_PRINT_ERROR, "UTMDevice: No token issued, UTM Status = 0x%x", utmStatus );
            /*
             * No token was obtained
             */
            throw new IOException( "UTMDevice: No token issued, UTM Status = " + utmStatus );
         }

         // The token is used as the LBA for the command write and for every response read that
         // follows, including the continuation reads in doUTMTransaction.
         m_Token = bytesToInt( readBuffer, UTM_TOKEN_VALUE_OFFSET );
         Trace.printf( Trace.TRACE_PRINT_ERROR, "UTMDevice: Obtained token = 0x%x", m_Token );

         // A fresh host tag replaces the one sent with the token request. The response check below
         // then matches only the reply to this command, not a leftover reply to the token request.
         hostTag = generateHostTag();
         intTo4Bytes( hostTag, writeBuffer, WRITE_HOST_TAG_OFFSET );

         if ( m_IsRPCEncodedTransaction )
         {
            // The encoded request is copied from offset 184 and replaces the token request string
            // placed there for the token write.
            copyXDRMessage( m_Request, writeBuffer, WRITE_COMMAND_DATA_OFFSET );
         }

         // intTo2Bytes keeps only the low 16 bits, so a length of 70000 (0x11170) is stored as
         // 0x1170. On the non-RPC path requestAndCDBLength stays 0.
         intTo2Bytes( requestAndCDBLength, writeBuffer, WRITE_LENGTH_OFFSET );

         if ( Trace.isTracing( 49 ) )
         {
            Trace.startGroup( 49 );
            Trace.printf( 49, "UTMDevice: Issuing the write command to token 0x%x", m_Token );
            Trace.printBuffer( 49, "", writeBuffer );
            Trace.endGroup( 49 );
         }
         else if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
         {
            Trace.startGroup( Trace.TRACE_PRINT_DEBUG );
            Trace.printf( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Issuing the write command to token 0x%x", m_Token );
            Trace.printBuffer( Trace.TRACE_PRINT_DEBUG, "", writeBuffer, 0, TRACE_BUFFER_AMOUNT );
            Trace.endGroup( Trace.TRACE_PRINT_DEBUG );
         }

         if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
         {
            Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Before SYMbol write - validating device is still a UTM Lun: " + m_UTMDeviceDescriptor.getUTMDeviceName() );
         }

         if ( !UTMDevice.isUTMDevice( m_UTMDeviceDescriptor.getUTMDeviceName(), signatureBlock, false ) )
         {
            if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
            {
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
               Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Before SYMbol write - device is NO LONGER a UTM Lun: " + m_UTMDeviceDescriptor.getUTMDeviceName() );
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
            }
            throw new IOException( "Device is NO LONGER a UTM Lun" );
         }
         else
         {
            if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
            {
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
               Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Before SYMbol write - device is STILL a UTM Lun: " + m_UTMDeviceDescriptor.getUTMDeviceName() );
               Trace.println( Trace.TRACE_PRINT_DEBUG, " " );
            }
         }

         /*
          * Issue write to command queue: This is where the encoded request gets
          * sent to the device.
          */
         write( m_Token, writeBuffer, numberOfUTMBlocksNeeded );

         Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Write command complete" );

         /*
          * Now poll for the response from the controller.
          * Delay UTM_DEFAULT_WAIT_TIME before the first read.
          */
         try
         {
            Thread.sleep( UTM_DEFAULT_WAIT_TIME );
         }
         catch( Exception e )
         {}
          
         /*
          * Start polling at DEFAULT_WAIT_TIME m.sec,
          * then bump it up in steps of DEFAULT_WAIT_TIME_INCREMENT
          * up until the time to wait hits MAX_POLL_DELAY. That will
          * continue until the command times out.
          */
         m_WaitTime = UTM_DEFAULT_WAIT_TIME;
         // The first poll delay was already spent in the sleep above, so the total starts at 10 ms
         // rather than 0.
         m_WaitTimeTotal = UTM_DEFAULT_WAIT_TIME;

         do
         {
            /*
             * Read the response block from the command queue.
             * Keep reading until Command Complete.
             */
            read( m_Token, readBuffer, 1, senseBuffer, senseBuffer.length );

            if ( Trace.isTracing( 49 ) )
            {
               Trace.startGroup( 49 );
               Trace.printf( 49, "UTMDevice: Read block 0x%x", m_Token );
               Trace.printBuffer( 49, "", readBuffer );
               Trace.endGroup( 49 );
            }
            else if ( Trace.isTracing( Trace.TRACE_PRINT_DEBUG ) )
            {
               Trace.startGroup( Trace.TRACE_PRINT_DEBUG );
               Trace.printf( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Read block 0x%x", m_Token );
               Trace.printBuffer( Trace.TRACE_PRINT_DEBUG, "", readBuffer, 0, TRACE_BUFFER_AMOUNT );
               Trace.endGroup( Trace.TRACE_PRINT_DEBUG );
            }
            /*
             * A check condition in the SCSI status means the controller
             * is not ready; wait and resend the request.
             */
            if ( bytesToInt( readBuffer, READ_SCSI_STATUS_OFFSET ) == UTM_SCSI_CHECK_CONDITION )
            {
               // A check condition does not retry only the read. The break below sends the whole
               // sequence again, with a new token, new host tags and new signature checks.
               isControllerReady = false;

               // notReadyTimeOut is not reset between passes and counts sleep time only. After 120
               // sleeps of 1000 ms (120000 ms), the next check condition throws; time spent in I/O
               // is not included.
               if ( notReadyTimeOut >= UTM_NOT_READY_TIMEOUT )
               {
                  AgentServer.appendMessage(AgentServer.STDOUT, AgentResource.getString("CONTROLLER_NOT_READY"));
                  /*
                  * Controller not ready timeout
                  */
                  throw new IOException( "UTMDevice: Controller Not Ready TimeOut" );
               }

               /*
                * Sleep for UTM_NOT_READY_SLEEP_TIME before retrying.
                */
               try
               {
                  Thread.sleep( UTM_NOT_READY_SLEEP_TIME );
               }
               catch( Exception e )
               {}

               notReadyTimeOut += UTM_NOT_READY_SLEEP_TIME;

               Trace.println( Trace.TRACE_PRINT_ERROR, "UTMDevice: Controller Not Ready, retry the command" );
               /*
                * Break out of the inner do-while loop,
                * but stay within the do-while that checks
                * to see if the controller is ready!
                */
               break;
            }
            else
            {
               /*
                * It is ready - check the command completion status.
                */
               isControllerReady = true;

               /*
               * Verify host tag.
               */
               int responseHostTag = bytesToInt( readBuffer, READ_HOST_TAG_OFFSET );
               // A response carrying another tag means the block belongs to a different command,
               // or the command failed before writing its reply. Either way the transaction ends
               // with an IOException.
               if ( hostTag != responseHostTag )
               {
                  Trace.printf( Trace.TRACE_PRINT_ERROR, "UTMDevice: Host tag mismatch on read of block 0x%x", m_Token );
                  /*********************************************************
                   * Block is either not ours, or command completely failed.
                   *********************************************************/
                  throw new IOException( "UTMDevice: Host tag mismatch" );
               }


               /*
               * Check the status code for the command.
               * If 0, then command was successful.
               * If error bit set, then there is an error
               * with the command.
               * If in progress, then wait more.
               * If problem with the command status, then
               * throw an IOException.
               */

               utmStatus = bytesToInt( readBuffer, READ_UTM_STATUS_OFFSET );
               // The error bit is only traced here. A status with it set is never 0 or 1, so it
               // always reaches the throw below.
               if ( ( utmStatus & UTM_ERROR_MASK ) != 0 )
               {
                  Trace.printf( Trace.TRACE_PRINT_ERROR, "UTMDevice: Error bit is set, status = 0x%x", utmStatus );
               }

               if ( utmStatus == UTM_IN_PROGRESS )
               {
                  Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Command is still in progress" );

                  readRetryWait();      // throws an IOException if it's timed out
               }
               else if ( utmStatus != UTM_COMPLETE )
               {
                  Trace.printf( Trace.TRACE_PRINT_ERROR,
                                "UTMDevice: Status = 0x%x, Error bit is not set, but command neither complete nor in progress",
                                utmStatus );
                  throw new IOException( "UTMDevice: UTM read status = " + utmStatus );
               }
               else
               {
                  Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Command is complete." );
               }
            }
         } while( utmStatus != UTM_COMPLETE );

         Trace.println( Trace.TRACE_PRINT_DEBUG, "UTMDevice: Controller ready is " + isControllerReady );

      } while( isControllerReady == false );

      // The returned block is the final response with status UTM_COMPLETE, holding the reply
      // header and the first data bytes from offset 52.
      return( readBuffer );
   }

   /**
    * This method takes an array of bytes and a start position within that
    * array, and turns the four bytes at that position into an integer.
    * The most significant byte is the first byte in sequence
    * (position startPosition), the least significant byte is the last byte
    * in sequence (position startPosition+3).
    */
   public static int bytesToInt( byte buffer[], int startPosition )
   {
      int value = 0;
      int shift = 0;

      if ( ( buffer.length - startPosition ) < 4 )
         throw new RuntimeException( "UTMDevice.bytesToInt() called with"
                                     + " startPosition=" + startPosition
                                     + " and a buffer of length " + buffer.length );

      // Big-endian: bytes 00 00 01 02 give 0x102 = 258, and 80 00 00 00 gives a negative int.
      // Throws RuntimeException when fewer than 4 bytes remain after startPosition.
      for( int i = startPosition + 3; i >= startPosition; i-- )
      {
         value += ( buffer[i] & 0xff ) << shift;
         shift += 8;
      }

      return( value );
   }

   /**
    * This method writes an ASCII string to an array of bytes staring at a
    * specified index.
    */
   public static void setAsciiBytes( String asciiString, byte buffer[],
                                     int startPosition )
   {
      int length = asciiString.length();
      // Text past the end of the buffer is dropped without error, and each char is cut to its low
      // 8 bits.
      if ( ( length + startPosition ) > buffer.length )
         length = buffer.length - startPosition;

      for( int i = 0; i < length; i++ )
      {
         buffer[startPosition + i] = (byte)asciiString.charAt(i);
      }
   }



   /**
    * Host tags are integer-sized identifiers for matching a
    * data response to a specific command.
    * This method generates increasing values used for host tags.
    */
   public static synchronized int generateHostTag()
   {
      // Static and synchronized, so tags are unique across all instances until the int wraps past
      // Integer.MAX_VALUE to negative values. The first tag is 1.
      m_HostTag++;
      return( m_HostTag );
   }

   /**
    * Writes an int to a byte array in big-endian order.
    * The most significant byte of the int is the first byte in sequence
    * (at position startPosition), the least significant byte is the last byte
    * in sequence (at position startPosition+3).
    */
   public static void intTo4Bytes( int value, byte buffer[], int startPosition )
   {
      if ( ( buffer.length - startPosition ) < 4 )
         throw new RuntimeException( "UTMDevice.intTo4Bytes() called with"
                                     + " startPosition=" + startPosition
                                     + " and a buffer of length " + buffer.length );
      // 0x12345678 is stored as 12 34 56 78.
      buffer[startPosition] = (byte)( ( value >> 24 ) & 0xff );
      buffer[startPosition + 1] = (byte)( ( value >> 16 ) & 0xff );
      buffer[startPosition + 2] = (byte)( ( value >> 8 ) & 0xff );
      buffer[startPosition + 3] = (byte)( ( value >> 0 ) & 0xff );
   }

   /**
    * Writes the low 16 bits of an int to a byte array in big-endian order.
    * The more significant byte is the first byte in sequence
    * (at position startPosition), the less significant byte is at
    * position startPosition+1.
    */
   public static void intTo2Bytes( int value, byte buffer[], int startPosition )
   {
      if ( ( buffer.length - startPosition ) < 2 )
         throw new RuntimeException( "UTMDevice.intTo2Bytes() called with"
                                     + " startPosition=" + startPosition
                                     + " and a buffer of length " + buffer.length );
      buffer[startPosition] = (byte)( ( value >> 8 ) & 0xff );
      buffer[startPosition + 1] = (byte)( ( value >> 0 ) & 0xff );
   }

   /**
    * This method is used for copying the encoded XDR buffer of an
    * RPC command into a buffer it can be sent to the array.
    * It takes a XDRMessageIOV and extracts all the bytes out of
    * it and adds them to the buffer starting at a certain offset.
    */
   private void copyXDRMessage( XDRMessageIOV request, byte[] buffer, 
                                int startOffset )
   {
      int currentLocationInRequest = 0;
      int currentLocationInBuffer = 0;
      int bytesToCopy = 0;

      int requestSize = request.getMessageSize();
      for( int currentBuffer = 0; currentLocationInRequest < requestSize; currentLocationInBuffer = 0 )
      {
         byte[] myBuffer = request.getBuffer( currentBuffer++ );

         // Each IOV buffer is copied from its start, one after another, with the last copy clipped
         // to the remaining size. Buffers of 300 and 300 bytes with a message size of 500 copy
         // 300, then 200. The destination must hold startOffset plus the message size, which the
         // block count in getFirstUTMOutputBlock provides.
         bytesToCopy = Math.min( myBuffer.length, ( requestSize - currentLocationInRequest ) );
         System.arraycopy( myBuffer, currentLocationInBuffer, buffer, currentLocationInRequest + startOffset, bytesToCopy );
         currentLocationInRequest += bytesToCopy;
      }
   }

   /**
    * If the command is not complete yet, wait and try again.
    * If the total wait reaches the transaction timeout, time out
    * the command and throw an exception.
    */
   private void readRetryWait() throws IOException
   {
      // The check comes before the sleep, so the total may overshoot the limit by one delay. With
      // a timeout of 0 the first in-progress status already throws, since the total starts at 10.
      if ( m_WaitTimeTotal >= m_MaxWaitTime )
      {
         Trace.println( Trace.TRACE_PRINT_ERROR,
                        "UTMDevice: Waited "
                        + m_WaitTimeTotal
                        + " ms but UTM command never completed." );
         // throw the IOException after too much time has passed
         throw new IOException("UTMDevice: UTM command timeout");
      }

      // wait a bit before the next read
      try
      {
         Thread.sleep( m_WaitTime );
      }
      catch( Exception e )
      {}

      // Delays run 10, 210, 410, 610, 810, then 1000 ms each. Totals after each sleep are 20, 230,
      // 640, 1250, 2060, 3060.
      m_WaitTimeTotal += m_WaitTime;
      Trace.println( Trace.TRACE_PRINT_DEBUG,
                     "UTMDevice: Waited "
                     + m_WaitTime
                     + " ms. for command to complete, total time "
                     + m_WaitTimeTotal );
      // start on the low end, increasing wait time as we go
      m_WaitTime += UTM_DEFAULT_WAIT_TIME_INCREMENT;
      if ( m_WaitTime > UTM_DEFAULT_MAX_POLL_DELAY )
         m_WaitTime = UTM_DEFAULT_MAX_POLL_DELAY;
   }

   public static void removeDeviceHandleFromHashTable(String deviceName)
   {
      // Removes the entry without closing its native handle. A later close() on an instance finds
      // no entry and closes its own m_Handle.
      if(m_UTMHashTable.containsKey(deviceName))
      {
         Trace.println(Trace.TRACE_PRINT_ERROR, "Removing the device handle for the device: "+deviceName);
         m_UTMHashTable.remove(deviceName);
      }
   }
   
   /**
    *
    * A UTM Device Handle maintains a native handle to the underlying file system's
    * representation of the UTM device object, along with an open count so that
    * the device handle can be removed from the device open hashtable if
    * close() is called on the last UTM device referring to the underlying
    * native handle.
    */
   private class UTMDeviceHandle
   {
      String m_DeviceName;
      int m_DeviceHandle;
      int m_OpenCount;

      UTMDeviceHandle( String deviceName, int deviceHandle )
      {
         m_DeviceName = deviceName;
         m_DeviceHandle = deviceHandle;
         // The open that creates the entry counts as its first user.
         m_OpenCount = 1;
      }

      int getDeviceHandle()
      {
         return m_DeviceHandle;
      }

      int getOpenCount()
      {
         return m_OpenCount;
      }

      void incrementOpenCount()
      {
         ++m_OpenCount;

         Trace.println( Trace.TRACE_PRINT_ERROR,
                        "UTMDevice: incremented open count for "
                        + m_DeviceName + " = " + m_OpenCount);
      }

      void decrementOpenCount()
      {
         --m_OpenCount;

         Trace.println( Trace.TRACE_PRINT_ERROR,
                        "UTMDevice: decremented open count for "
                        + m_DeviceName + " = " + m_OpenCount);
      }

   }

}
