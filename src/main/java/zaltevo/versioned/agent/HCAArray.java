/*
 * Talks to a storage array through a UTM device opened in the constructor. It learns the host's
 * initiator port identity and the array WWN, registers the host, and fetches array data over
 * SYMbol RPC. Each SCSI operation first tries the native call on m_UTMDevice; when that call
 * reports code 15, it repeats the operation through the UTM token protocol (sendSCSIPageThruUTM or
 * DeviceIdentifier). The inquiry path stores its results in m_SCSIInitiatorPortId and
 * m_StorageArrayWWN for the getters. getSCSIInitiatorPortIdFromArray, addTopologyToArray and
 * registerTopologyThruSendDiagHRC close the device before returning, while
 * isSendDiagHostRegCmdExists and getObjectBundle leave it open.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.jrpc.RPCClientTCP;
import zaltevo.versioned.jrpc.RPCDebug;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDRvoid;
import zaltevo.versioned.symbol.Convert;
import zaltevo.versioned.symbol.HostSpecificValues;
import zaltevo.versioned.symbol.IOInterfaceType;
import zaltevo.versioned.symbol.IscsiInitiatorPortId;
import zaltevo.versioned.symbol.IscsiName;
import zaltevo.versioned.symbol.IscsiSessionId;
import zaltevo.versioned.symbol.ObjectBundle;
import zaltevo.versioned.symbol.PendingHost;
import zaltevo.versioned.symbol.ProcedureTimeout;
import zaltevo.versioned.symbol.ReturnCode;
import zaltevo.versioned.symbol.SYMbolAPIConstants;
import zaltevo.versioned.symbol.SCSIInitiatorPortId;
import zaltevo.versioned.symbol.SasAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Results are passed as int codes throughout: 1 for success, 2 for failure, and 15 when the native
 * operation is unavailable or the returned data can't be used. On 15, callers fall back to the UTM
 * path.
 */
class HCAArray
{
    public static final int STD_INQUIRY             = 0x12; //SCSI Inquiry for Standard Data; UTM
    public static final int EXTENDED_ID_PAGE        = 0xC8; //SCSI Inquiry for Extended Inquiry page; UTM
    public static final int FEATUREPARAM_ID_PAGE    = 0xC3; //SCSI Inquiry for Feature Parameter page; UTM
    public static final int SEND_DIAGNOSTIC_PAGE    = 0x1D; //SCSI Send Diagnostic for HRC; SCSI
    public static final int RECV_DIAGNOSTIC_PAGE    = 0x1C; //SCSI Recv Diagnostic for HRC; SCSI
    public static final int HOST_REGISTRATION_PAGE  = 0x35; //SCSI Send Diagnostic Page Code; SCSI
    public static final int RECV_DIAG_PAGE_LENGTH_OFFSET   = 2; //offset of "Page Length" in data
    public static final int SEND_DIAG_CDB_LENGTH   = 6; //SCSI Send Diagnostic CDB length; SCSI
    public static final int RECV_DIAG_CDB_LENGTH   = 6; //SCSI Receive Diagnostic CDB length; SCSI
    public static final int SUPP_DIAGPAGES_PARAMLST_LENGTH   = 4;    //Param list len for RetrieveSupportedPages; SCSI
    public static final int HOST_REGISTRATION_PARAMLST_LENGTH  = 0x88; /* length of hostReg SCSI param list incl header */
    public static final int SEND_DIAG_EMPTY_PARAMLIST_LENGTH   = 8;  //Param list len empty for RetrieveSupportedPages; SCSI
    
    /**
     * PF_ON is written to CDB byte 1 of every SEND DIAGNOSTIC built here, which marks the
     * parameter list as a page.
     */
    public static final int PF_ON                      = 0x10; //ON value for PF bit for send diagnostic command
    public static final int PVC_ON                     =  1;   //ON value for PVC bit for send diagnostic command
    
    public static final int HOST_REG_ID = 0x01000126;
    public static final int HOST_NAME_FIELD_ID = 0x2000112; /* (0x02 << 24) | (0x0001 << 8) | 0x12 */
    public static final int HCA_VER_FIELD_ID =     0xa;     /* (0x00 << 24) | (0x0000 << 8) | 0x0a  (version stamp)*/
    public static final int HOST_TYPE_FIELD_ID = 0xbe;      /* (0x00 << 24) | (0x0000 << 8) | 0xbe (host type) */
    public static final int USR_DEF_FIELD_ID   = (0x03 << 24) | (0x0001 << 8) | 0x4A;
    public static final int PARAMETER_ASCII = 0x1;
    public static final int PARAMETER_VAR_ASCII = 0x4;
    public static final int PAD = 0;
    /**
     * Each value slot in the registration page is 32 bytes, and this is the length written for the
     * host name, version and host type fields.
     */
    public static final int SIZE_OF_PARAMETER_STRING = 32;

    // Offsets for the Host Reg Command Structure
    public static final int ATTACHED_BUFFER_SIZE_OFFSET = 2;
    /**
     * Offsets into the 136-byte registration parameter list. Bytes 0–7 are the header, then come
     * the host name block (8–47), version block (48–87), host type block (88–127) and a value-less
     * user-defined block (128–135). Each block starts with a 4-byte field id. The host name block
     * puts the attached object buffer size at 12 and its length at 14. The other blocks put a
     * 2-byte length, then a type byte and a pad byte, before their value.
     */
    public static final int HOST_REG_CMD_OFFSET = 4;
    public static final int HOST_NAME_FIELD_OFFSET = 8;
    public static final int ATTACHED_OBJECT_BUFFER_SIZE_OFFSET = 12;
    public static final int HOST_NAME_LENGTH_OFFSET = 14;
    public static final int HOST_NAME_VALUE_OFFSET = 16;
    public static final int HCA_VER_FIELD_OFFSET = 48;
    public static final int HCA_VER_LENGTH_OFFSET  = 52;
    public static final int HCA_VER_VALUE_OFFSET = 56;
    public static final int HOST_TYPE_FIELD_OFFSET = 88;
    public static final int HOST_TYPE_LENGTH_OFFSET = 92;
    public static final int HOST_TYPE_VALUE_OFFSET = 96;
    public static final int USR_DEF_FIELD_OFFSET = 128;
    public static final int USR_DEF_LENGTH_OFFSET = 132;
    public static final int USR_DEF_VALUE_OFFSET = 136;
    
    public static final int FEATUREPARAM_ID_PAGE_LENGTH = 0x2F;
    /**
     * Byte 11 of the Feature Parameter page holds the UTM LUN: bit 7 is the enable flag and bits
     * 0–6 are the number. INVALID_UTM_LUN is -1 as an int and marks the case where no LUN is
     * available.
     */
    public static final int UTM_LUN_VALUE_OFFSET    = 11;
    // bits numbering starts from least significant one to most significant one.
    public static final int UTM_LUN_VALUE_MASK      = 0x0000007F;
    public static final int UTM_LUN_ENABLE_MASK     = 0x00000080;
    public static final int INVALID_UTM_LUN         = 0xFFFFFFFF;
    /**
     * Polling budget for sendSCSIPageThruUTM: status reads repeat every 100 ms until the
     * accumulated wait passes 2000 ms.
     */
    private static final int SLEEPTIMEINCREMENT     = 100;  //msecs
    private static final int SLEEPTIMEMAX           = 2000; //msecs
    /**
     * Zero is compared against both the SCSI status and the UTM status read back in
     * sendSCSIPageThruUTM.
     */
    private static final int SCSI_STATUS_GOOD       =    0;
    
    /**
     * Size of the first inquiry buffer and its allocation length. A page whose length field plus
     * the 4-byte header exceeds this is read again with a larger buffer.
     */
    public static final int EXTENDED_ID_PAGE_LENGTH = 255;
    public static final int EDID_PAGE_LENGTH_OFFSET = 2;
    public static final int EVPD_ON = 0x01;
    
    /**
     * The extended ID page carries the array WWN length in byte 89 and the WWN bytes from byte 90
     * onward.
     */
    private static final int SA_WWN_LENGTH_OFFSET = 89;  
    private static final int SA_WWN_OFFSET = 90;  
    /**
     * Six-byte INQUIRY CDB: opcode, EVPD bit, page code, allocation length high byte 0 and low
     * byte 255, then control. Both the native and the UTM inquiry paths use it for their first
     * read.
     */
    private static byte[] EDID_INQUIRY_CDB =  { (byte)STD_INQUIRY, 
                                                EVPD_ON, 
                                                (byte)EXTENDED_ID_PAGE, 
                                                PAD, 
                                                (byte)EXTENDED_ID_PAGE_LENGTH, 
                                                PAD };
    /**
     * Same layout for the Feature Parameter page, with an allocation length of 0x2F (47) bytes,
     * which reaches the UTM LUN byte at offset 11.
     */
    private static byte[] FP_INQUIRY_CDB   =  {  (byte) STD_INQUIRY, 
                                                    EVPD_ON, 
                                                    (byte) FEATUREPARAM_ID_PAGE, 
                                                    PAD, 
                                                    (byte) FEATUREPARAM_ID_PAGE_LENGTH, 
                                                    PAD};
    
    /**
     * The same id is given to buildRequestMsg and to processReplyMsg for every RPC in this class.
     */
    private static final int XID = 0xAE;
    private static final int PROTOCOL_IDENTIFIER_FIBRE  = 0x0;
    private static final int PROTOCOL_IDENTIFIER_ISCSI  = 0x5;
    private static final int PROTOCOL_IDENTIFIER_SAS    = 0x6;
    /**
     * Byte 10 of the extended ID page must equal 1 before the initiator port transport identifier
     * at 0xAF (175) is parsed. Otherwise both inquiry paths return 15.
     */
    private static final int IPTP_OFFSET                = 10;
    private static final int IPTP_SUPPORTED             = 1;
    /**
     * The low nibble of byte 175 selects Fibre (0), iSCSI (5) or SAS (6). The port name offsets
     * are relative to 175, so Fibre reads bytes 183–190 and SAS reads bytes 179–186.
     */
    private static final int INITIATOR_PORT_TRANSPORTID_OFFSET = 0xAF;
    private static final int PORT_NAME_LENGTH_FIBRE     = 8;
    private static final int PORT_NAME_OFFSET_FIBRE     = 8;
    private static final int PORT_NAME_LENGTH_SAS       = 8;
    private static final int PORT_NAME_OFFSET_SAS       = 4;
    /**
     * An iSCSI name starts at byte 179 and is scanned for at most 0xDF (223) positions. Its
     * big-endian additional-length field sits two bytes earlier, at 177–178, and the separator
     * after the name is five bytes long.
     */
    private static final int PORT_NAME_MAX_LENGTH_ISCSI = 0xDF;
    private static final int PORT_NAME_OFFSET_ISCSI     = 4;
    private static final int ISCSI_ADDITIONAL_LENGTH_OFFSET   = 2;
    private static final int ISCSI_SEPARATOR_LENGTH           = 5;
    private static final int SENSE_LENGTH = 255;
    
    /**
     * These two fields are static, so constructing any HCAArray replaces the device and name seen
     * by every other instance.
     */
    private static UTMDevice              m_UTMDevice;
    private static String            m_Device;
    
    /**
     * m_ValidPathToArray is 1 once the device opened and 2 when the constructor failed. Public
     * methods that check it return it, or null, without touching the device when it is not 1.
     */
    private UTMDeviceDescriptor     m_DeviceDescriptor;
    /**
     * Filled in place by setPortAndArrayWWN and handed out by getSCSIInitiatorPortIdFromArray.
     */
    private SCSIInitiatorPortId     m_SCSIInitiatorPortId = new SCSIInitiatorPortId();
    /**
     * Set only by setPortAndArrayWWN, so it stays null until an inquiry has parsed a page.
     */
    private byte[]                  m_StorageArrayWWN;
    private int                     m_ValidPathToArray;
    
    /**
     * Counts retries after the first SEND DIAGNOSTIC attempt, giving up to 11 attempts in all, 3
     * seconds apart.
     */
    private static final int MAX_SEND_DIAG_RETRIES = 10;
    

    /**
     * Opens the UTM device for the descriptor and records its name. Any exception sets the path
     * flag to 2 and closes the device if it had already been created.
     */
    public HCAArray( UTMDeviceDescriptor deviceDescriptor)
    {
        m_DeviceDescriptor = deviceDescriptor;
        m_ValidPathToArray = 1;
        try {
            // Clearing the static first lets the catch tell whether the UTMDevice constructor
            // returned a device. Without it, a device opened by an earlier instance would be
            // closed here.
            m_UTMDevice = null;
            m_UTMDevice = new UTMDevice(m_DeviceDescriptor);
            m_Device = m_UTMDevice.getUTMDeviceDescriptor().getUTMDeviceName();
        } catch (Exception e){
            // Public methods that check the path return this 2, or null, from now on.
            m_ValidPathToArray = 2;
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "There is not valid a path to UTM Lun " + deviceDescriptor.getUTMDeviceName());
            }
            if (m_UTMDevice != null)
            {
                m_UTMDevice.close();
            }
        }
    }   //HCAArray()

    /**
     * Runs the extended ID inquiry natively, falls back to the UTM path when that returns 15, and
     * returns the port id that setPortAndArrayWWN filled in, or null on any failure.
     * performNativeInquiry also returns 15 for an unsupported transport identifier or an unknown
     * protocol, so those cases get a second try through UTM too. The device is closed on every
     * exit after the path check.
     */
    public SCSIInitiatorPortId getSCSIInitiatorPortIdFromArray()
    {
        if (Trace.isTracing(57))
        {
            Trace.println( 57, "Trying to get HCA information for device " + m_Device);
        }
        
        if (m_ValidPathToArray != 1)
        {
            return null;
        }

        int retCode = performNativeInquiry();
        // Only a native 15 leads to the UTM attempt, and that attempt must then return exactly 1.
        // A native 2 from an inquiry exception skips it and fails at the next check.
        if ( retCode == 15 )
        {
            Trace.println( 57, "Native Inquiry Not implemented, Trying thru UTM protocol");
            //Not supported by native Inquiry, so try sending inquiry through UTM protocol
            retCode = performInquiryThruUTM();
            if ( retCode != 1 )
            {
                if (Trace.isTracing(57))
                {
                    Trace.println( 57, "HCA support NOT implemented - closing device " + m_Device);
                }
                m_UTMDevice.close();
                return null;
            }
        }
    
        if ( retCode != 1 )
        {                
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "HCA support NOT obtainable - closing device " + m_Device);
            }
            m_UTMDevice.close();
            return null;
        }

    
        // extract SCSIInitiatorPortId set by the inquiry
        SCSIInitiatorPortId result = getSCSIInitiatorPortId();
    
        if (Trace.isTracing(57))
        {
            Trace.println( 57, "SCSIInitiatorPortId is set - closing device " + m_Device);
        }
        // The result refers to m_SCSIInitiatorPortId, which stays valid after the device is
        // closed.
        m_UTMDevice.close();
    
        return result;
    }   //getSCSIInitiatorPortIdFromArray()

    /**
     * Closes only when the constructor succeeded; after a failed open, m_UTMDevice may be null.
     */
    public void closeUTMDevice()
    {
        if (m_ValidPathToArray == 1)
            m_UTMDevice.close();
    }
    /**
     * Sends the pending host to the array as an ADD_PENDING_HOST SYMbol RPC carried over the UTM
     * device, and returns the array's return code. It returns 2 when building, sending or parsing
     * fails, and the path flag when there is no valid path. Past the path check, both the RPC
     * client and the UTM device are closed on every path.
     */
    public int addTopologyToArray( PendingHost pendHost )
    {
        RPCClientTCP client = null;
        ReturnCode returnCode = new ReturnCode();
        ProcedureTimeout timeout = new ProcedureTimeout();
        int retCode = 1;
        
        if (m_ValidPathToArray != 1)
        {
            return m_ValidPathToArray;
        }
            
        if (Trace.isTracing(57))
        {
            Trace.println( 57, "In addTopologyToArray using device " + m_Device);
        }

        // ============ Build the request and send it through the UTM device ==========
        
        XDRMessageIOV buf, reply;
        
        try
        {
            // The client builds the request and parses the reply. The request bytes themselves go
            // through m_UTMDevice.doUTMTransaction with the timeout looked up for this procedure.
            client = new RPCClientTCP(
                    InetAddress.getLocalHost(),
                    1398361410,
                    1,
                    2463);
            
            buf = client.buildRequestMsg(
                SYMbolAPIConstants.ADD_PENDING_HOST, XID, pendHost );
                
            if (Trace.isTracing(57))
            {
                Trace.println( 57, " " );
                Trace.println( 57, "SYMbol command addPendingHost request data is:" );
                RPCDebug.dumpIOV(57, buf );
                Trace.println( 57, " " );
            }
            reply = m_UTMDevice.doUTMTransaction(buf, timeout.getProcTimeout(SYMbolAPIConstants.ADD_PENDING_HOST));
            
            if (Trace.isTracing(57))
            {
                Trace.println( 57, " " );
                Trace.println( 57, "SYMbol command addPendingHost reply data is:" );
                RPCDebug.dumpIOV(57, reply );
                Trace.println( 57, " " );
            }

        } catch (Exception e) {

            if (Trace.isTracing(57))
            {
                Trace.println( 57, "addTopologyToArray processing threw an exception using device " + m_Device);
                Trace.printStackTrace( 57, e );
            }
            retCode = 2;

            Trace.println( 57, "Closing the RPC connection" );
            try
            {
                // If the RPCClientTCP constructor threw, client is still null and this call fails.
                // The empty catch absorbs that, so the device below is still closed.
                client.close();
            }
            catch (Exception ex)
            {
                //keep on going ...
            }

            if (Trace.isTracing(57))
            {
                Trace.println( 57, "Closing device " + m_Device);
            }
            m_UTMDevice.close();
            return retCode;
        }
        // ============ Receive read reply ============               
        returnCode.setValue( 0 );
        try
        {
            // A reply that cannot be parsed becomes return code 2 instead of an exception, so the
            // connection and device are still closed below.
            client.processReplyMsg(reply, XID, returnCode);
        } catch (Exception processReplyWasUnsuccessful) {
            returnCode.setValue( 2 );
        }
        int retVal = returnCode.getValue();
        if (Trace.isTracing(57))
        {
            Trace.println( 57, "SYMbol addPendingHost returnCode from storage array is " + retVal);
        }

        // ============ Close the TCP connection ==========
            
        Trace.println( 57, "Closing the RPC connection" );
        try
        {
            client.close();
        }
        catch (Exception ex)
        {
            //keep on going ...
        }

        if (Trace.isTracing(57))
        {
            Trace.println( 57, "Closing device " + m_Device);
        }
        m_UTMDevice.close();

        return retVal;
    }   //addTopologyToArray()
    /**
     * Reads the extended ID VPD page through m_UTMDevice.doSCSIInquiry, re-reading with a larger
     * buffer when needed, and parses it with setPortAndArrayWWN. Returns 15 when native inquiry is
     * unavailable (signalled by NoSuchAlgorithmException) or the page lacks the transport
     * identifier, 2 on any other exception, and otherwise setPortAndArrayWWN's result.
     */
    private int performNativeInquiry()
    {
        int senseAmount = 0;
        byte[] inquiryBuffer = new byte[EXTENDED_ID_PAGE_LENGTH];

        if (Trace.isTracing(57))
        {
            Trace.println( 57, "Performing edid VPD Inquiry thru the native code - " + m_Device);
        }
        // Get Inquiry Data for a VPD page
        try 
        {
            m_UTMDevice.doSCSIInquiry(EDID_INQUIRY_CDB, inquiryBuffer, senseAmount );
            if (Trace.isTracing(57))
            {
                Trace.printBuffer( 57, "HCAArray: EDID Inquiry page: ", inquiryBuffer );
            }
            // Bytes 2–3 hold the page length, which excludes the 4-byte header. For example, a
            // length field of 300 gives 304, which exceeds 255, so the page is read again with CDB
            // bytes 3 and 4 set to 1 and 48 (304 = 1*256 + 48).
            int paramLength = HCAArray.twoBytesToInt( inquiryBuffer, EDID_PAGE_LENGTH_OFFSET ) + 4;
            if (paramLength > EXTENDED_ID_PAGE_LENGTH)
            {
                if (Trace.isTracing(57))
                {
                    Trace.println( 57, "Page length is more than 0xFF bytes Performing EDID VPD Inquiry again thru the native code - " + m_Device);
                }
                inquiryBuffer = new byte[paramLength];
                senseAmount = 0;
                byte[] EDIDCDB =  { (byte)STD_INQUIRY, 
                        EVPD_ON, 
                        (byte)EXTENDED_ID_PAGE, 
                        (byte)(paramLength/256), 
                        (byte)(paramLength%256),
                        PAD };
                m_UTMDevice.doSCSIInquiry(EDIDCDB, inquiryBuffer, senseAmount ); 
            }
            if (Trace.isTracing(57))
            {
                Trace.println( 57, " " );
                Trace.println( 57, "The edid VPD Inquiry buffer is: " );
                Trace.printBuffer( 57, "HCAArray: EDID Inquiry page: ", inquiryBuffer );
                Trace.println( 57, " " );
            }
        }
        catch (java.security.NoSuchAlgorithmException ex)
        {
            // native inquiry is not available
            return 15;
        }
        catch (Exception e)
        {
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "Inquiry failed - Caught an Exception on device " + m_Device);
                Trace.printStackTrace( 57, e );
            }
            return 2;
        }
        // Returns 15 rather than 2 so that getSCSIInitiatorPortIdFromArray goes on to try the UTM
        // path.
        if (inquiryBuffer[IPTP_OFFSET] != IPTP_SUPPORTED)
        {
            Trace.println( 57, "Initiator Port Transport ID is NOT implemented ");
            return 15;
        }
        
        Trace.println( 57, "Initiator Port Transport ID is implemented ");
        
        return setPortAndArrayWWN( inquiryBuffer );
    }   //performNativeInquiry()

    /**
     * Follows the same two-step read as performNativeInquiry but through
     * DeviceIdentifier.getInquiryDataThruUTM. Every exception here gives 2, so only the page
     * content can produce 15.
     */
    private int performInquiryThruUTM()
    {
        byte[] inquiryBuffer = new byte[EXTENDED_ID_PAGE_LENGTH];
        int   senseAmount = 0;
        if (Trace.isTracing(57))
        {
            Trace.println( 57, "Performing edid VPD Inquiry thru UTM LUN - " + m_Device );
        }
        // Assigned inside the try. The trace below may read it because every catch path returns,
        // and it prints only the DataInBufLen bytes the page reports.
        int DataInBufLen;
        try
        {
            DeviceIdentifier.getInquiryDataThruUTM(m_Device, EDID_INQUIRY_CDB, inquiryBuffer, m_UTMDevice, senseAmount );
            int DataAllocLen = HCAArray.twoBytesToInt( inquiryBuffer, EDID_PAGE_LENGTH_OFFSET );
            DataInBufLen = DataAllocLen + 4;
            if (DataInBufLen > EXTENDED_ID_PAGE_LENGTH )
            {
                if (Trace.isTracing(57))
                {
                    Trace.println( 57, "Page length is more than 0xFF bytes Performing EDID VPD Inquiry again thru UTM - " + m_Device);
                }
                byte[] EDIDCDB =  { (byte)STD_INQUIRY, 
                        EVPD_ON, 
                        (byte)EXTENDED_ID_PAGE, 
                        (byte)(DataInBufLen/256), 
                        (byte)(DataInBufLen%256),
                        PAD };
                inquiryBuffer = new byte[DataInBufLen];                
                DeviceIdentifier.getInquiryDataThruUTM(m_Device, EDIDCDB, inquiryBuffer, m_UTMDevice, senseAmount );
            }
        }
        catch (Exception e)
        {
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "Caught an Exception on device " + m_Device);
                Trace.printStackTrace( 57, e );
            }
            return 2;
        }
        if (Trace.isTracing(57))
        {
            Trace.println( 57, " " );
            Trace.println( 57, "The edid VPD Inquiry buffer is: " );
            Trace.printBuffer( 57, " ", inquiryBuffer, 0, DataInBufLen );
            Trace.println( 57, " " );
        }
        if (inquiryBuffer[IPTP_OFFSET] != IPTP_SUPPORTED)
        {
            Trace.println( 57, "Initiator Port Transport ID is NOT implemented ");
            return 15;
        }
        Trace.println( 57, "Initiator Port Transport ID is implemented ");

        return setPortAndArrayWWN( inquiryBuffer );
    }   //performInquiryThruUTM()

    /**
     * Parses the extended ID page. It copies the array WWN, then decodes the initiator port
     * transport identifier at byte 175, by its protocol nibble, into m_SCSIInitiatorPortId.
     * Returns 1 for Fibre, SAS or iSCSI and 15 for any other protocol. The WWN is stored even when
     * 15 is returned.
     */
    private int setPortAndArrayWWN( byte[] inquiryBuffer )
    {
        int iscsiNameLength  = 0;
        byte[] sessionId     = new byte[6];
        int iByteCount       = 0;
        byte[] tempBytes     = new byte[2];
        SasAddress sasAddress = new SasAddress();
        IscsiInitiatorPortId iscsiPortName = new IscsiInitiatorPortId();
        IscsiName iscsiNodeName = new IscsiName();
        IscsiSessionId iscsiSessionId = new IscsiSessionId();
        //
        // Get the array WWN and write into return data
        //
        int saWWNSize = inquiryBuffer[SA_WWN_LENGTH_OFFSET];
        // The array is sized from the length byte, so a length of 16, for example, copies bytes
        // 90–105.
        m_StorageArrayWWN = new byte[saWWNSize];
        for( int iByte=0; iByte < saWWNSize; iByte++ )
        {
            m_StorageArrayWWN[iByte] = inquiryBuffer[SA_WWN_OFFSET + iByte];
        }
        //
        // Get the InitiatorPortTransportIdentifier (a.k.a. the Host Port WWN)
        //
        int pid = ( inquiryBuffer[INITIATOR_PORT_TRANSPORTID_OFFSET] & 0x0F );
        // Fibre port protocol
        if ( pid == PROTOCOL_IDENTIFIER_FIBRE )
        {
            byte[] portName = new byte[PORT_NAME_LENGTH_FIBRE];
            for ( iByteCount = 0 ; iByteCount < PORT_NAME_LENGTH_FIBRE; iByteCount++)
            {
                portName[iByteCount] = inquiryBuffer[INITIATOR_PORT_TRANSPORTID_OFFSET + PORT_NAME_OFFSET_FIBRE + iByteCount];
            }
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "The protocol identifier value is " + pid + " (Fibre)" );
            }
            m_SCSIInitiatorPortId.setIoInterfaceType( new IOInterfaceType( IOInterfaceType.IO_IF_FC ) );
            m_SCSIInitiatorPortId.setPortName( portName );
       }
       //SAS port protocol        
       else if ( pid == PROTOCOL_IDENTIFIER_SAS )
       {
            byte[] portName = new byte[PORT_NAME_LENGTH_SAS];
            for ( iByteCount = 0 ; iByteCount < PORT_NAME_LENGTH_SAS; iByteCount++)
            {
                portName[iByteCount] = inquiryBuffer[INITIATOR_PORT_TRANSPORTID_OFFSET + PORT_NAME_OFFSET_SAS + iByteCount];
            }
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "The protocol identifier value is " + pid + " (SAS)" );
            }
            // SAS uses the same eight-byte port name, but wraps it in a SasAddress and stores it
            // with setSasPortName instead of setPortName.
            m_SCSIInitiatorPortId.setIoInterfaceType( new IOInterfaceType( IOInterfaceType.IO_IF_SAS ) );
            sasAddress.setValue( portName );
            m_SCSIInitiatorPortId.setSasPortName( sasAddress );
       }
       //iSCSI port protocol
       else if ( pid == PROTOCOL_IDENTIFIER_ISCSI )
       {
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "The protocol identifier value is " + pid + " (iSCSI)" );
            }
            // Scans from byte 179 for the five-byte separator (comma, i, comma, 0, x in ASCII),
            // and the index where it starts becomes the name length. If no match turns up within
            // 223 positions, the length stays 0 and an empty name is stored.
            int separatorOffset =  INITIATOR_PORT_TRANSPORTID_OFFSET + PORT_NAME_OFFSET_ISCSI;
            for ( iByteCount = 0 ; iByteCount < (PORT_NAME_MAX_LENGTH_ISCSI); iByteCount++)
            {
                if( ( inquiryBuffer[(separatorOffset + iByteCount)] == 0x2C )     && 
                    ( inquiryBuffer[(separatorOffset + iByteCount) + 1] == 0x69 ) &&   //i
                    ( inquiryBuffer[(separatorOffset + iByteCount) + 2] == 0x2C ) &&
                    ( inquiryBuffer[(separatorOffset + iByteCount) + 3] == 0x30 ) &&   //0
                    ( inquiryBuffer[(separatorOffset + iByteCount) + 4] == 0x78 ) )    //x
                {
                    iscsiNameLength = iByteCount;
                    break;
                }
            }
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "The iSCSI Name Length is " + iscsiNameLength );
            }
            // separatorOffset now points at the first separator byte, for example 179 + 20 = 199
            // for a 20-byte name.
            separatorOffset += iscsiNameLength;
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "The iSCSI SEPARATOR offset is " + separatorOffset );
            }
            byte[] iscsiName = new byte[iscsiNameLength];
            for ( iByteCount = 0 ; iByteCount < iscsiNameLength; iByteCount++)
            {
                iscsiName[iByteCount] = inquiryBuffer[(INITIATOR_PORT_TRANSPORTID_OFFSET + PORT_NAME_OFFSET_ISCSI + iByteCount)];
            }
            // The additional length counts the name, the separator and the session id text. For
            // example, 37 with a 20-byte name leaves 37 - (20 + 5) = 12 session id characters,
            // starting at separatorOffset + 5.
            int iscsiAdditionalLengthOffset = INITIATOR_PORT_TRANSPORTID_OFFSET + PORT_NAME_OFFSET_ISCSI - 2;
            int pageLength = ( inquiryBuffer[iscsiAdditionalLengthOffset + 1] & 0xFF )
                                     + ( ( inquiryBuffer[iscsiAdditionalLengthOffset ] & 0xFF ) * 256 );
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "The iSCSI ADDITIONAL LENGTH value is " + pageLength );
            }
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "The sessionIdName length is " + ( pageLength - (iscsiNameLength + ISCSI_SEPARATOR_LENGTH) ) );
            }
            byte[] sessionIdName = new byte[pageLength - (iscsiNameLength + ISCSI_SEPARATOR_LENGTH)];
            for ( iByteCount = 0 ; iByteCount < sessionIdName.length ; iByteCount++ )
            {
                sessionIdName[iByteCount] = inquiryBuffer[(separatorOffset + ISCSI_SEPARATOR_LENGTH + iByteCount)];
            }
            iByteCount = 0;
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "Setting the sessionIdName to Hex");
            }
            // convert pairs of hex characters into the 6 byte session id
            for( int i = 0 ; i < 12 ; i+=2 )
            {
                // Each pair of characters is parsed as hex into one byte: "4A" gives 0x4A, and a
                // pair that is not hex gives 0xFF. The loop reads the first 12 characters, so
                // sessionIdName must hold at least 12 to fill all 6 bytes.
                tempBytes[0] = sessionIdName[ i ];
                tempBytes[1] = sessionIdName[ i+1 ];
                String byteStr = new String( tempBytes );
                int hex = 0;
                try
                {
                    hex = Integer.parseInt( byteStr.trim(), 16);
                    sessionId[iByteCount] = (byte) hex;
                }
                catch (NumberFormatException e)
                {
                    sessionId[iByteCount] = (byte) -1;
                }
                iByteCount++;
            }
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "Completed setting the sessionIdName to hex");
            }
            // Setting the m_SCSIInitiatorPortId
            m_SCSIInitiatorPortId.setIoInterfaceType( new IOInterfaceType( IOInterfaceType.IO_IF_ISCSI ) );
            iscsiNodeName.setValue( iscsiName );
            iscsiPortName.setInitiatorNodeName( iscsiNodeName );
            iscsiSessionId.setValue( sessionId );
            iscsiPortName.setInitiatorSessionId( iscsiSessionId );
            m_SCSIInitiatorPortId.setIscsiPortName( iscsiPortName );
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "portName is      " + new String( iscsiName ));
                Trace.println( 57, "sessionIdName is " + new String( sessionIdName ));
            }
       }
       //Unknown protocol
       else
       {
            // Any other protocol id returns 15, which getSCSIInitiatorPortIdFromArray treats the
            // same as missing native support.
            return 15 ;
       }
       if (Trace.isTracing(57))
       {
            Trace.println( 57, "Returning from setPortAndArrayWWN with RETCODE_OK");
       }

       return 1;
    }   //setPortAndArrayWWN()

    private SCSIInitiatorPortId getSCSIInitiatorPortId()
    {
        return m_SCSIInitiatorPortId;
    }   //getSCSIInitiatorPortId()

    /**
     * Hex form of the WWN from the last parsed inquiry. m_StorageArrayWWN is null until
     * setPortAndArrayWWN has run.
     */
    public String getStorageArrayWWNString()
    {
        return Convert.toHexNoSpaces( m_StorageArrayWWN );
    }

// Check if the device supports Host Registration Page
  public int isSendDiagHostRegCmdExists() throws java.io.IOException
  {
  // Probes for page 0x35 support by sending a SEND DIAGNOSTIC whose 8-byte parameter list carries
  // only that page code. It tries the native call first and the UTM path when native returns 15.
  // Returns 1 when the command completes, 2 on failure, and the path flag when there is no valid
  // path. It leaves the device open, and an IOException after the native retries run out
  // propagates.
  int retval;

  if (m_ValidPathToArray != 1) {
    return m_ValidPathToArray;
  }

  byte[] Cdb = new byte[ HCAArray.SEND_DIAG_CDB_LENGTH ];
  byte[] DataOut = new byte[ HCAArray.SUPP_DIAGPAGES_PARAMLST_LENGTH*2 ];

  Arrays.fill( Cdb, (byte) 0);
  Arrays.fill( DataOut, (byte) 0);

  Cdb[0] = (byte)HCAArray.SEND_DIAGNOSTIC_PAGE;
  Cdb[1] = (byte)HCAArray.PF_ON;
  // The cast applies to the constant before the multiply, giving 8 as the parameter list length,
  // which is the size of DataOut.
  Cdb[4] = (byte)HCAArray.SUPP_DIAGPAGES_PARAMLST_LENGTH*2;

  DataOut[0] = (byte)HCAArray.HOST_REGISTRATION_PAGE;
  
  if (Trace.isTracing(57))
  {
    Trace.println(57, "Checking for the support of " + "Host Registration Send Diagnostic Page("
      + "0x" + Integer.toHexString(HCAArray.HOST_REGISTRATION_PAGE) + ")" + " on the target controller " + m_Device);
  }
  
  retval = performNativeSendDiag(Cdb,DataOut);

  if(15 == retval){
    if (Trace.isTracing(57))
    {
      Trace.println(57, "Native SEND DIAGNOSTIC Not implemented, Trying thru UTM protocol");
    }
    retval = sendDiagPageThruUTM(Cdb,DataOut);
  }

  if(1 == retval)
  {
    if (Trace.isTracing(57))
    {
      Trace.println(57, "Target device " + m_Device + " supports " + "HOST REGISTRATION Page");
    }
  }
  else
  {
    if (Trace.isTracing(57))
    {
      Trace.println(57, "Target device " + m_Device + " doesn't support " + "HOST REGISTRATION Page");
    }
  }
  
  return retval;
 }

 // Retrieve the ObjectBundle from the Target Controller
 private ObjectBundle getObjectBundle() {
   // Fetches the array's ObjectBundle with a GET_OBJECT_BUNDLE RPC that takes no arguments, sent
   // through the UTM device. Returns null when there is no valid path or on IOException or
   // RPCError. The client is closed in finally, while the UTM device is left open.
   RPCClientTCP client = null;
   ObjectBundle toReturn = null;
   Trace.println(57, "In getObjectBundle using device " + m_Device);
   if (m_ValidPathToArray != 1) {
     return null;
   }

   try {
     ProcedureTimeout timeout = new ProcedureTimeout();

     client = new RPCClientTCP(InetAddress.getLocalHost(), 1398361410, 1, 2463);

     XDRMessageIOV buf = client.buildRequestMsg(SYMbolAPIConstants.GET_OBJECT_BUNDLE, XID, new XDRvoid());

     XDRMessageIOV reply = m_UTMDevice.doUTMTransaction(buf, timeout.getProcTimeout(SYMbolAPIConstants.GET_OBJECT_BUNDLE));

     // processReplyMsg fills this bundle in place from the reply bytes.
     toReturn = new ObjectBundle();
     client.processReplyMsg(reply, XID, toReturn);

   } catch (IOException ex) {
     toReturn = null;
     Trace.println(57, "getObjectBundle exception IOException: " + ex.getMessage());
   } catch (RPCError ex) {
     toReturn = null;
     Trace.println(57, "getObjectBundle exception RPCError: " + ex.getMessage());
   } finally {
     try {
       Trace.println(57, "Closing the RPC connection");
       if (client != null) {
         client.close();
       }
     } catch (IOException ex) {
       Trace.println(57, "client.close() threw IOException");
       Trace.printStackTrace(57, ex);
     }
   }
   return toReturn;
 }

 /**
  * An inner class, not static, so it can only be created from an HCAArray instance, as
  * getStorageArrayPossibleHostTypes does.
  */
 public class SAHostTypesException extends Exception {
   SAHostTypesException(String msg) {
     super(msg);
   }
 }

 /**
  * Collects host type names from the bundle's host-specific values, decoding each as UTF-16BE. It
  * throws SAHostTypesException when the bundle can't be fetched or yields no names. The HashSet
  * drops duplicate names and keeps no order.
  */
 public Set<String> getStorageArrayPossibleHostTypes() throws SAHostTypesException {
   Set<String> toReturn = new HashSet<String>();

   zaltevo.versioned.symbol.ObjectBundle ob = getObjectBundle();

   if (ob == null) {
     throw new SAHostTypesException("getObjectBundle returned null, we can't get SA host types");
   }

   for (HostSpecificValues myHostValues : ob.getSa().getHostSpecificVals()) {

     toReturn.add(new String(myHostValues.getHostType().getValue(), StandardCharsets.UTF_16BE));
   }

   if (toReturn.isEmpty()) {
     Trace.println(57, "Object bundle has no host types! Returning null");
     throw new SAHostTypesException("Storage array object bundle has no host types");
   }

   //Trace output
   if (Trace.isTracing(57)) {
     Trace.println(57, "getStorageArrayPossibleHostTypes on device " + m_Device + " found these host types:");
     for (String aString : toReturn) {
       Trace.print(57, " " + aString);
     }
     Trace.println(57, "");
   }
   return toReturn;
 }

 /**
  * Register this Host in the controller by issuing
  * a SCSI SEND DIAGNOSTIC page 0x35 (53 decimal)
  *
  * @param   host  the Host object
  *
  */
 public int registerTopologyThruSendDiagHRC(HCAHost host) throws java.io.IOException {
   // Builds the 136-byte host registration page from the host name, version stamp and host type,
   // and sends it with SEND DIAGNOSTIC: native first, UTM when native returns 15. It closes the
   // device before each return and returns 1 on success or 2 when building or sending fails. An
   // IOException after the native retries run out propagates.
   int retval;

   byte[] Cdb = new byte[ HCAArray.SEND_DIAG_CDB_LENGTH ];
   byte[] DataOut = new byte[ HCAArray.HOST_REGISTRATION_PARAMLST_LENGTH ];

   Arrays.fill( Cdb, (byte) 0);
   Arrays.fill( DataOut, (byte) 0);

   try
   {
     // Header: page code, a reserved zero byte, then at bytes 2–3 the page length 136 - 8 = 128,
     // followed by the registration command id at bytes 4–7.
     DataOut[0] = (byte)HCAArray.HOST_REGISTRATION_PAGE;
     DataOut[1] = 0;
   
     //Host reg Page Length
     UTMDevice.intTo2Bytes( HCAArray.HOST_REGISTRATION_PARAMLST_LENGTH - 8,
                            DataOut, HCAArray.ATTACHED_BUFFER_SIZE_OFFSET );
   
     UTMDevice.intTo4Bytes( HCAArray.HOST_REG_ID, DataOut, HCAArray.HOST_REG_CMD_OFFSET);
     UTMDevice.intTo4Bytes( HCAArray.HOST_NAME_FIELD_ID, DataOut, HCAArray.HOST_NAME_FIELD_OFFSET);
     // 120 is written as the attached object buffer size and 32 as the host name length.
     // setAsciiBytes places the name at byte 16, in a 32-byte slot that ends at 47, just before
     // the version block.
     UTMDevice.intTo2Bytes( 120, DataOut, HCAArray.ATTACHED_OBJECT_BUFFER_SIZE_OFFSET );
     UTMDevice.intTo2Bytes( HCAArray.SIZE_OF_PARAMETER_STRING, DataOut, HCAArray.HOST_NAME_LENGTH_OFFSET );
     UTMDevice.setAsciiBytes( host.getHostNameString(), DataOut, HCAArray.HOST_NAME_VALUE_OFFSET );
   
     //Version info of the host sw
     UTMDevice.intTo4Bytes( HCAArray.HCA_VER_FIELD_ID, DataOut, HCAArray.HCA_VER_FIELD_OFFSET );
     UTMDevice.intTo2Bytes( HCAArray.SIZE_OF_PARAMETER_STRING, DataOut, HCAArray.HCA_VER_LENGTH_OFFSET );
     // The version and host type blocks mark their value as ASCII, with a type byte and a pad byte
     // right after the length.
     DataOut[HCAArray.HCA_VER_LENGTH_OFFSET + 2 ] = HCAArray.PARAMETER_ASCII;
     DataOut[HCAArray.HCA_VER_LENGTH_OFFSET + 3 ] = HCAArray.PAD;
     UTMDevice.setAsciiBytes( VersionStamp.getVersion(), DataOut, HCAArray.HCA_VER_VALUE_OFFSET );
   
     //Host type (eg. AIX 5.2, w2k3, etc.)
     UTMDevice.intTo4Bytes( HCAArray.HOST_TYPE_FIELD_ID, DataOut, HCAArray.HOST_TYPE_FIELD_OFFSET );
     UTMDevice.intTo2Bytes( HCAArray.SIZE_OF_PARAMETER_STRING, DataOut, HCAArray.HOST_TYPE_LENGTH_OFFSET );
     DataOut[HCAArray.HOST_TYPE_LENGTH_OFFSET + 2 ] = HCAArray.PARAMETER_ASCII;
     DataOut[HCAArray.HOST_TYPE_LENGTH_OFFSET + 3 ] = HCAArray.PAD;
     UTMDevice.setAsciiBytes( host.getHostType(), DataOut, HCAArray.HOST_TYPE_VALUE_OFFSET );
     
     //User defined field
     UTMDevice.intTo4Bytes( HCAArray.USR_DEF_FIELD_ID, DataOut, HCAArray.USR_DEF_FIELD_OFFSET );
     // The user-defined field carries a zero length and the variable-ASCII type with no value
     // bytes, which brings the list to exactly 136 bytes.
     UTMDevice.intTo2Bytes( 0, DataOut, HCAArray.USR_DEF_LENGTH_OFFSET );
     DataOut[HCAArray.USR_DEF_LENGTH_OFFSET + 2 ] = HCAArray.PARAMETER_VAR_ASCII;
     DataOut[HCAArray.USR_DEF_LENGTH_OFFSET + 3 ] = HCAArray.PAD;
   
     Cdb[0] = (byte)HCAArray.SEND_DIAGNOSTIC_PAGE;
     Cdb[1] = (byte)HCAArray.PF_ON;
     Cdb[3] = PAD;
     // CDB bytes 3–4 give the parameter list length. 136 fits in byte 4 alone, so byte 3 stays
     // zero.
     Cdb[4] = (byte)HCAArray.HOST_REGISTRATION_PARAMLST_LENGTH;
   }
   catch( Exception e )
   {
     if (Trace.isTracing(57))
     {
       Trace.println(57, "Exception while creating Host Registration Page buffer");
       Trace.printStackTrace( 57, e );
     }
     // Closing here too means a failed build leaves the device closed, as the send path does.
     m_UTMDevice.close();
     return 2;
   }

   if (Trace.isTracing(57))
   {
     Trace.println(57, "Issuing SEND DIAGNOSTIC Host registration SCSI page on the device " + m_Device);
   }
   
   retval = performNativeSendDiag(Cdb,DataOut);
   
   if(15 == retval){
      if (Trace.isTracing(57))
      {
        Trace.println(57, "Native SEND DIAGNOSTIC Not implemented, Trying thru UTM protocol");
      }
      retval = sendDiagPageThruUTM(Cdb,DataOut);
   }
   
   if(1 == retval)
   {
      if (Trace.isTracing(57))
      {
        Trace.println(57, "SEND DIAGNOSTIC command for Host registration SCSI page "
                                       + "Successful for the device " + m_Device);
      }
   }
   else
   {
      if (Trace.isTracing(57))
      {
        Trace.println(57, "SEND DIAGNOSTIC command for Host registration SCSI page " 
                                       +"failed for the device " + m_Device);
      }
   }
   
   m_UTMDevice.close();
   return retval;
  }

 /**
  * Reads a big-endian unsigned 16-bit value. For example, bytes 0x01, 0x2C at the offset give 0x2C
  * + (0x01 << 8) = 300. It throws a RuntimeException when fewer than two bytes remain from the
  * offset.
  */
 public static int twoBytesToInt( byte[] buffer, int offset )
 {
   int value = 0;
   int shifter = 0;
   int i = 0;

   if ( ( buffer.length - offset ) < 2 )
   {
     throw new RuntimeException( "HCAArray.bytesToInt() called with startPosition = " + offset + " and a buffer of length " + buffer.length );
   }

   for ( shifter = 0, i = offset + 1 ; i >= offset ; shifter += 8, i-- )
   {
     value += ( ( buffer[i] & 0xFF ) << shifter );
   }

   return( value );
 }

  /**
   * Issues SEND DIAGNOSTIC through m_UTMDevice.doSendDiag, retrying on IOException while
   * isSendDiagRetryRequired allows it. Returns 1 on success, 2 for a non-retryable check condition
   * or any other exception, and 15 when native support is missing. Once the retries are used up,
   * the last IOException is thrown to the caller.
   */
  private int performNativeSendDiag(byte[] Cdb, byte[] DataOut) throws IOException {
    
    int retval = 2;
    boolean goodInq = true;
    int senseAmount = 0;
    int retryCount=0;
    boolean retryRequired = false;

    if (Trace.isTracing(57))
    {
      Trace.println( 57, "Performing SEND DIAGNOSTIC thru the native code - " + m_Device);
      Trace.printBuffer( 57, "SEND DIAGNOSTIC CDB:",Cdb );
      Trace.printBuffer( 57, "SEND DIAGNOSTIC Parameter list:",DataOut );
    }
    
    // Perform the command, retrying while the sense data allows it

    while(goodInq) {
    // A new zeroed sense buffer on each attempt keeps sense data from an earlier failure out of
    // the retry decision.
    byte[] sense = new byte[ HCAArray.SENSE_LENGTH ];
    senseAmount = 0;
    Arrays.fill( sense, (byte) 0 );

    try {
      m_UTMDevice.doSendDiag( Cdb, DataOut, senseAmount, sense, HCAArray.SENSE_LENGTH );
      retval = 1;
      goodInq = false;
    }catch(IOException e){ //if SCSI send diagnostic page command fails, then inspect the CHECK CONDITION sense data
      Trace.println( 57, "SEND DIAGNOSTIC thru the native code faliled for - " + m_Device);
      Trace.printBuffer( 57, "SEND DIAGNOSTIC failed with Sense buffer:",sense );
      retryRequired = isSendDiagRetryRequired(sense);
      if(!retryRequired){
        Trace.println( 57, "SEND DIAGNOSTIC for device " + m_Device + " faliled with check condition which is not retryable."); 
        return 2;
      }
      // retryCount passes 10 only on the eleventh failure, so at most 11 attempts run, with a
      // 3-second pause after each of the first ten failures.
      retryCount = retryCount + 1;
      if(retryCount > MAX_SEND_DIAG_RETRIES){
        Trace.println( 57, "Max retry limit reachde for SEND DIAGNOSTIC command for device - " + m_Device);
        Trace.println( 57, "retryIndex = " + retryCount);
        throw e;
      }
      
      try
      {
        // An interrupted sleep is only logged, and the loop still retries.
        Thread.sleep(3000);
      }
      catch( InterruptedException ie )
      {
        if (Trace.isTracing(57))
        {
          Trace.println( 57, "SEND DIAGNOSTIC failed - Caught an InterruptedException Exception on device " + m_Device);
          Trace.printStackTrace( 57, ie );
        }
      }

      // retryRequired is always true here, because the false case returned above, so the loop runs
      // again.
      if(retryRequired){
        continue;
      }
 
    } catch (java.security.NoSuchAlgorithmException e) {   //native send diagnostic is not available
      return 15;
    } catch (Exception e) {
      if (Trace.isTracing(57))
      {
        Trace.println( 57, "SEND DIAGNOSTIC failed - Caught an Exception on device " + m_Device);
        Trace.printStackTrace( 57, e );
      }
      return 2;
    }
    }

    return retval;
  }

  /**
   * Decides from the sense data whether a failed SEND DIAGNOSTIC may be retried. It says no only
   * for sense key 5 with ASC/ASCQ 26/00 or 84/40 to 84/44, and for key 0x0B with 44/00; every
   * other combination allows a retry. For example, key 5, ASC 0x84, ASCQ 0x42 stops retrying,
   * while key 6 with any codes retries.
   */
  private boolean isSendDiagRetryRequired(byte[] sense){

    boolean result = true;
    int senseKey ,additionalSenseCode,additionalSenseCodeQualifier;
    senseKey = additionalSenseCode = additionalSenseCodeQualifier = 0;

    //byte 2 bits 0-3 SCSI sense key
    senseKey = 0x0F & sense[UTMDevice.SENSE_KEY_OFFSET];

    //byte 12 bits 0-7 SCSI additional sense code
    additionalSenseCode = 0xFF & sense[UTMDevice.ADDITIONAL_SENSE_CODE_OFFSET];

    //byte 13 bits 0-7 SCSI additional sense code qualifier
    additionalSenseCodeQualifier = 0xFF & sense[UTMDevice.ADDITIONAL_SENSE_CODE_QUALIFIER_OFFSET];

    if(senseKey == 0x05){
      // 0x05/0x26/0x00 :  retry is not required (Invalid field in parameter list)
      if((additionalSenseCode == 0x26)&&(additionalSenseCodeQualifier == 0x00)){
        result = false;
      }
      // 0x05/0x84/0x40 - 0x05/0x84/0x44 :  retry is not required
      if( ( additionalSenseCode == 0x84 ) &&( additionalSenseCodeQualifier >= 0x40 && additionalSenseCodeQualifier <= 0x44) ){
        result = false;
      }
    }

    // 0x0B/0x44/0x00  retry is not required
    if(senseKey == 0x0B ){
        if(additionalSenseCode == 0x44 && additionalSenseCodeQualifier == 0x00){
          result = false;
        }
    }

    return result;
}

  /**
   * Runs RECEIVE DIAGNOSTIC through m_UTMDevice.doRecvDiag into statusBuff, with no retries.
   * Returns 1 on success, 15 when native support is missing, and 2 on any other exception.
   */
  private int performNativeRecvDiag(byte[] Cdb,byte[] statusBuff) {
    
    int retval = 2;
    int senseAmount = 0;

    if (Trace.isTracing(57))
    {
      Trace.println( 57, "Performing RECEIVE DIAGNOSTIC thru the native code - " + m_Device);
    }
    
    // Perform the command; report not implemented when native support is missing
    try
    {
      m_UTMDevice.doRecvDiag( Cdb, statusBuff, senseAmount ); 
      retval = 1;
    } catch (java.security.NoSuchAlgorithmException e) {   //native receive diagnostic is not available
      return 15;
    } catch (Exception e) {
      if (Trace.isTracing(57))
      {
        Trace.println( 57, "RECEIVE DIAGNOSTIC failed - Caught an Exception on device " + m_Device);
        Trace.printStackTrace( 57, e );
      }
      return 2;
    }
    return retval;
  } 

  /**
   * Sends a SEND DIAGNOSTIC CDB and its parameter list through the UTM token protocol, after
   * looking up the UTM LUN from the Feature Parameter page. Returns 1 when sendSCSIPageThruUTM
   * completes, and 2 when the LUN is unavailable or anything throws.
   */
  private int sendDiagPageThruUTM(byte[] Cdb,byte[] pageParameter) {
     int retval = 2;
    if (Trace.isTracing(57)){
        Trace.println( 57, "Performing SEND DIAGNOSTIC thru the UTM Device - " + m_Device);
      Trace.printBuffer( 57, "SEND DIAGNOSTIC CDB:",Cdb );
      Trace.printBuffer( 57, "SEND DIAGNOSTIC Parameter list:",pageParameter );
      }
    try{
      int utmLUN = getLunNumberThruUTM();
      if(INVALID_UTM_LUN != utmLUN)
      {
                sendSCSIPageThruUTM(m_Device,Cdb,pageParameter,m_UTMDevice,utmLUN);
                retval = 1;
      }
      else
      {
                if (Trace.isTracing(57)){
            Trace.println( 57, "SEND DIAGNOSTIC failed - LUN Number not found for UTM Device" + m_Device);
          }
        retval = 2; 
      }
            }catch( Exception e ){
      if (Trace.isTracing(57)){
                Trace.println( 57, "SEND DIAGNOSTIC failed - Caught an Exception on device " + m_Device);
                Trace.printStackTrace( 57, e );
            }
      return 2;
        }
    return retval;
  }

  /**
   * Follows the same LUN lookup and sendSCSIPageThruUTM call as sendDiagPageThruUTM, placing
   * DataOut in the command header. Its result is only ever 1 or 2.
   */
  private int recvDiagPageThruUTM(byte[] Cdb,byte[] DataOut) {
     int retval = 2;
    if (Trace.isTracing(57)){
        Trace.println( 57, "Performing RECEIVE DIAGNOSTIC thru the UTM Device - " + m_Device);
      }
    try{
      int utmLUN = getLunNumberThruUTM();
      if(INVALID_UTM_LUN != utmLUN)
      {
                sendSCSIPageThruUTM(m_Device,Cdb,DataOut,m_UTMDevice,utmLUN);
                retval = 1;
      }
      else
      {
                if (Trace.isTracing(57)){
              Trace.println( 57, "RECEIVE DIAGNOSTIC failed - LUN Number not found for UTM Device" + m_Device);
            }
        retval = 2; 
      }
            }catch( Exception e ){
      if (Trace.isTracing(57)){
                Trace.println( 57, "RECEIVE DIAGNOSTIC failed - Caught an Exception on device " + m_Device);
                Trace.printStackTrace( 57, e );
            }
      return 2;
        }
    return retval;
  }

  /**
   * Returns the UTM LUN from byte 11 of the Feature Parameter VPD page, read through UTM. Returns
   * INVALID_UTM_LUN when the inquiry throws or the enable bit is clear.
   */
  private int getLunNumberThruUTM(){
      byte[] FPInquiryBuffer  = new byte[FEATUREPARAM_ID_PAGE_LENGTH];
      if (Trace.isTracing(57))
    {
        Trace.println( 57, "Getting UTM Device Logical Unit Number(LUN) through Feature Parameter VPD...");
      Trace.println( 57, "Performing Feature Parameters VPD Inquiry thru UTM LUN - " + m_Device );
    }

    try
        {
          DeviceIdentifier.getInquiryDataThruUTM(m_Device, FP_INQUIRY_CDB, FPInquiryBuffer, m_UTMDevice, 0 );
        }catch( Exception e ){
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "Caught an Exception on device " + m_Device);
                Trace.printStackTrace( 57, e );
            }
            return INVALID_UTM_LUN;
        }
        if(Trace.isTracing(57))
        {
            Trace.println( 57, " " );
            Trace.println( 57, "The Feature Parameters VPD Inquiry buffer is: " );
            Trace.printBuffer( 57, " ", FPInquiryBuffer, 0, FEATUREPARAM_ID_PAGE_LENGTH);
            Trace.println( 57, " " );
        }
      // For example, byte 0x85 has bit 7 set and gives LUN 5, while 0x05 leaves UTM_LUN at
      // INVALID_UTM_LUN. Masking with 0x80 before the shift keeps the byte's sign bit from
      // spreading, so the status is only 0 or 1.
      int utmLunStatus = (FPInquiryBuffer[UTM_LUN_VALUE_OFFSET] & UTM_LUN_ENABLE_MASK) >> 7;
      int UTM_LUN =  INVALID_UTM_LUN ;
      if ( 1 == utmLunStatus )
      {
          UTM_LUN = FPInquiryBuffer[UTM_LUN_VALUE_OFFSET] & UTM_LUN_VALUE_MASK;
          if(Trace.isTracing(57))
          {
            Trace.println( 57, "UTM Device Logical Unit Number(LUN) is " + UTM_LUN);
          }
      }
      else
      {
        if(Trace.isTracing(57))
        {
            Trace.println( 57, "UTM Feature is disabled on the device." + m_Device);
        }
      }
        return UTM_LUN;
  }

  /**
   * Runs one SCSI command over the UTM token protocol. It writes a cookie block to token 513
   * asking for the UTM token, reads the token value back, writes a header block (parameter data,
   * host tag, LUN and six CDB bytes) to that token, then polls the token until the UTM status is
   * zero. Throws IOException on a non-zero SCSI status or when the UTM status stays non-zero past
   * the budget; read and write errors propagate.
   */
  private void sendSCSIPageThruUTM(String devFile, byte cdb[], byte[] writeToTokenBuf, UTMDevice utmDevice, int utmLun) throws IOException{
      int currentSleepTime    = 0;

        byte[] CookieTokenBuffer = new byte[UTMDevice.UTM_BLOCK_SIZE];
        byte[] UtmTokenBuffer = new byte[UTMDevice.UTM_BLOCK_SIZE];
    byte[] senseBuffer   = new byte[SENSE_LENGTH];
    Arrays.fill( senseBuffer, (byte) 0);
        Arrays.fill( CookieTokenBuffer, (byte) 0);
        Arrays.fill( UtmTokenBuffer, (byte) 0);

        /* ---------------------------------------------------------- */
        /* ask the cookie token (513) for the UTM token value */
        /* ---------------------------------------------------------- */
        UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, CookieTokenBuffer, 0);
        UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), CookieTokenBuffer, UTMDevice.WRITE_HOST_TAG_OFFSET);
        UTMDevice.setAsciiBytes("Get UTM Token Value",CookieTokenBuffer, UTMDevice.WRITE_COMMAND_DATA_OFFSET);

        int cookieToken = 513;
        utmDevice.write( cookieToken, CookieTokenBuffer, 1);

    /*
     * Read the UTM header
     */
        try
        {
            // A 10 ms pause separates the write from the read. An interruption is only logged, and
            // the read goes ahead.
            Thread.sleep(10);
        }
        catch(Exception e)
        {
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "sendSCSIPageThruUTM() Caught an Exception during sleep" );
            }
        }
        utmDevice.read( cookieToken, UtmTokenBuffer, 1, senseBuffer , senseBuffer.length);

        // The token value read here is the target both for the command write and for every status
        // read that follows.
        int utmReadToken = UTMDevice.bytesToInt( UtmTokenBuffer, UTMDevice.UTM_TOKEN_VALUE_OFFSET );
    /*
     * Format and Write the SCSI header
     */
    byte[] SCSIHeaderBuffer = new byte[UTMDevice.UTM_BLOCK_SIZE];
    byte[] urbBuffer = new byte[UTMDevice.UTM_BLOCK_SIZE];

    Arrays.fill( SCSIHeaderBuffer, (byte)0 );
    Arrays.fill( urbBuffer, (byte)0 );

        UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, SCSIHeaderBuffer, 0);
        // Parameter data goes at WRITE_COMMAND_DATA_OFFSET and must fit in the UTM block after it,
        // since nothing here truncates it. A null buffer sends only the CDB.
        if ( writeToTokenBuf != null )
        {
            for ( int iByte=0; iByte < writeToTokenBuf.length; iByte++ )
            {
                SCSIHeaderBuffer[UTMDevice.WRITE_COMMAND_DATA_OFFSET + iByte] = writeToTokenBuf[iByte];
            }
        }
        UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), SCSIHeaderBuffer, UTMDevice.WRITE_HOST_TAG_OFFSET);
        UTMDevice.intTo4Bytes(utmLun, SCSIHeaderBuffer, UTMDevice.WRITE_LUN_NUMBER_OFFSET);
        // Always copies six CDB bytes, so cdb must hold at least SEND_DIAG_CDB_LENGTH bytes.
        for ( int iByte=0; iByte < SEND_DIAG_CDB_LENGTH; iByte++ )
        {
            SCSIHeaderBuffer[UTMDevice.UTM_CDB_WRITE_OFFSET + iByte] = cdb[iByte];
        }
        Trace.startGroup(57);
        Trace.printf(57, "UTMDevice: Issuing the write command to token 0x%x", utmReadToken);
        Trace.printBuffer(57, "", SCSIHeaderBuffer);
        Trace.endGroup(57);

        /* ---------------------------------------------------------- */
        /* write command from previous section to the token returned above */
        /* ---------------------------------------------------------- */

        utmDevice.write( utmReadToken, SCSIHeaderBuffer, 1);

        /* wait a little for command to execute, then read responses */
        try
        {
            Thread.sleep(40);
        }
        catch(Exception e)
        {
            if (Trace.isTracing(57))
            {
                Trace.println( 57, "sendSCSIPageThruUTM() Caught an Exception during sleep" );
            }
        }
        // A zero UTM status ends the loop, either returning or throwing on a bad SCSI status;
        // otherwise the loop sleeps 100 ms and reads again. The budget check comes before the
        // increment, so reads happen at accumulated waits of 0, 100, … 2100 ms, which is 22 reads,
        // before the throw.
        while( true )
        {
            utmDevice.read( utmReadToken, urbBuffer, 1, senseBuffer , senseBuffer.length);
            int scsiStatus = UTMDevice.bytesToInt( urbBuffer, UTMDevice.READ_SCSI_STATUS_OFFSET );
            int utmStatus = UTMDevice.bytesToInt( urbBuffer, UTMDevice.READ_UTM_STATUS_OFFSET );
            if(SCSI_STATUS_GOOD == utmStatus)
            {
                if(SCSI_STATUS_GOOD != scsiStatus)
                {
                    // The sense length comes from the data length field, and the sense bytes start
                    // at byte 52 of the block. They are traced at debug level before the
                    // IOException is thrown.
                    int driverSenseSize = UTMDevice.bytesToInt( urbBuffer, UTMDevice.READ_DATA_LENGTH_OFFSET );
                    byte[] driverSenseBuffer = new byte[driverSenseSize];
                    for ( int i = 0; i < driverSenseSize; i++ )
                    {
                        driverSenseBuffer[i] = urbBuffer[i + 52];
                    }
                    Trace.printBuffer( Trace.TRACE_PRINT_DEBUG, "Sense Data:", driverSenseBuffer );
                    throw new IOException( "HostContextAgent scsiStatus and UTMStatus is " + scsiStatus + " and " + utmStatus );
                }
                Trace.startGroup(Trace.TRACE_PRINT_DEBUG);
                Trace.printf(Trace.TRACE_PRINT_DEBUG, "UTMDevice: Issued the read command to token 0x%x", utmReadToken);
                Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "", urbBuffer);
                Trace.endGroup(Trace.TRACE_PRINT_DEBUG);
                /* ---------------------------------------------------------- */
                /* command completed */
                /* ---------------------------------------------------------- */
                return;
            }
            if ( currentSleepTime > SLEEPTIMEMAX )
            {
                throw new IOException( "HostContextAgent scsiStatus and UTMStatus is " + scsiStatus + utmStatus );
            }
            currentSleepTime += SLEEPTIMEINCREMENT;
            // Sleep and then read the response again
            try
            {
                Thread.sleep(SLEEPTIMEINCREMENT);
            }
            catch(Exception e)
            {
                if (Trace.isTracing(57))
                {
                    Trace.println( 57, "sendSCSIPageThruUTM() Caught an Exception during sleep" );
                }
            }
        }

  }

}//end of class HCAArray
