package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.symbol.UnicodeTranslator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;

public class DeviceIdentifier
{
		public static final int STD_INQUIRY = 0x12;

	    /**
	     * 36 bytes of standard inquiry data, the same value placed in byte 4 of the CDB.
	     */
	    public static final int STD_INQUIRY_LENGTH = 0x24;

	    public static final int STD_SUPPORTED_VPD_PAGE_INQUIRY = 0x00;
	    public static final int STD_SUPPORTED_VPD_PAGE_INQUIRY_LENGTH = 0xFF;

	    public static final int HW_VERSION_VPD_PAGE = 0xc0;
	    public static final int HW_VERSION_VPD_PAGE_LENGTH = 0x9E;
	    public static final int FW_VERSION_VPD_PAGE = 0xc1;
	    public static final int FW_VERSION_VPD_PAGE_LENGTH = 0xFF;
	    public static final int SW_VERSION_VPD_PAGE = 0xc2;
	    public static final int SW_VERSION_VPD_PAGE_LENGTH = 0xFF;
	    public static final int VAC_VPD_PAGE = 0xc9;
	    public static final int VAC_VPD_PAGE_LENGTH = 0x2f;

	    public static final int SBS_VPD_PAGE = 0xc4;
	    public static final int SBS_VPD_PAGE_LENGTH = 0x1F;

	    public static final int EXTENDED_ID_PAGE = 0xc8;
	    public static final int EXTENDED_ID_PAGE_LENGTH = 0xFF;

	    public static final int RVS_IDENTIFIER_PAGE = 0xCA;
	    public static final int RVS_IDENTIFIER_PAGE_LENGTH = 0x58;

	    public static final int EVPD_ON = 1;

	    public static final int MAX_LUN_SUPPORTED = 0xFF;

	    /**
	     * Byte 0 of standard inquiry data holds the peripheral qualifier and device type; only 0
	     * is treated as an owned LUN.
	     */
	    public static final int OWNEDLUN_OFFSET = 0x00;
	    public static final int PRODUCTID_OFFSET = 16;
	    /**
	     * 15 bytes is the exact length of UNIVERSALXPORT, so equals() can match the product ID
	     * without trimming.
	     */
	    public static final int PRODUCTID_LENGTH = 15;
	    public static final int SLOT_ID_OFFSET = 28;
	    public static final String UNIVERSALXPORT = "Universal Xport";

	    /**
	     * Each version page carries a four-character ASCII stamp at bytes 4..7; the VAC page uses
	     * three characters.
	     */
	    public static final int STAMP_OFFSET = 4;
	    public static final int STAMP_LENGTH = 4; 
	    public static final int VAC_STAMP_LENGTH = 3;
	    public static final String S4HWSTAMP = "hwr4";
	    public static final String S4FWSTAMP = "fwr4";
	    public static final String S4SWSTAMP = "swr4";
	    public static final String VACCSTAMP = "vac";

	    public static final int VOLUNIQUEIDLENGTH_OFFSET = 0x0B;
	    public static final int VOLUNIQUEID_OFFSET = 0x0C;

	    public static final int VOLUSRLABELLENGTH_OFFSET = 28;
	    public static final int VOLUSRLABEL_OFFSET = 29;
	    public static final int SAUSRLABELLENGTH_OFFSET = 106;
	    public static final int SAUSRLABEL_OFFSET = 107;
	    public static final int LUN_OFFSET = 167;

	    public static final int VOLOWNED_OFFSET = 0x08;
	    public static final int VOLOWNED_MASK = 0x01;

	    public static final int VOLPREFPATHPRIORITY_OFFSET = 0x09;

	    public static final int VOLPREFPATHPRIORITY_MASK = 0x0F;
	    
	    // VAC VPD page
	    public static final int ALUEAE_TPGDE_ALBP_OFFSET = 0x08;
	    //alueae is bit 7:5
	    public static final int ALUEAE_ENABLED_MASK = 0xE0;
	    //tpgde is bit 4
	    private static final int TPGDE_MASK = 0x10;
	    
	    /**
	     * Compared after decodeByte shifts the field down, so 0x07 means all three bits 7:5 are
	     * set.
	     */
	    private static final int ALUEAE_ENABLED = 0x07;
	    private static final int TPGDE_ENABLED = 0x01;
	    //alua state offset and mask
	    public static final int ASYMMETRIC_ACCESS_STATE_OFFSET = 10;
	    public static final int ASYMMETRIC_ACCESS_STATE_MASK = 0x0F;

	    //albp is bit 3
	    private static final int ALBP_MASK = 0x08;
	    
	    //AAPP, ALBS, and TFS are all in the same byte at offset 14
	    private static final int AAPP_ALBS_TFS_OFFSET = 14;
	    /**
	     * Each mask is two bits wide, so decodeByte returns 0 to 3 for AAPP (bits 5:4), ALBS (bits
	     * 3:2) and TFS (bits 1:0).
	     */
	    private static final int AAPP_MASK = 0x30;
	    private static final int ALBS_MASK = 0x0C;
	    private static final int TFS_MASK = 0x03;
	    
	    /**
	     * Only 1 and 2 are named. For AAPP or ALBS, 0 and 3 leave the preferred-path text empty,
	     * and it is then reported as UNDEFINED_FIELD.
	     */
	    private static final int AAPP_IS_ADMIN_ASSIGNED = 0x01;
	    private static final int AAPP_IS_NOT_ADMIN_ASSIGNED = 0x02;
	    private static final int ALBS_IS_NOT_SUPPORTED = 0x01;
	    private static final int ALBS_IS_SUPPORTED = 0x02;
	    /**
	     * A TFS of 0 or 3 is reported as UNDEFINED_FIELD in the failback text.
	     */
	    private static final int TFS_IS_NOT_SUPPORTED = 0x01;
	    private static final int TFS_IS_SUPPORTED = 0x02;
	    
	    /**
	     * Byte 3 of the RVS page must be at least 83 before the base volume label length at byte
	     * 26 and label at byte 27 are read.
	     */
	    public static final int RVS_PAGE_LENGTH_OFFSET = 3;
	    public static final int RVS_PAGE_FIXED_LENGTH = 83;
	    public static final int BASE_VOLUME_LABEL_LENGTH_OFFSET = 26;
	    public static final int BASE_VOLUME_LABEL_OFFSET = 27;
	    
	    /**
	     * Compared with the low four bits of byte 10. Any value other than 0 or 1 is reported as
	     * UNAVAILABLE.
	     */
	    private static final int ALUA_OPTIMIZED = 0x0;
	    private static final int ALUA_NON_OPTIMIZED = 0x1;
	    
	    // SMdevices first does the SCSI inquiries thru the UTM LUN and uses the native code
	    // only when the UTM path is not selected.
	    private static String[] m_HexTable =
	    	{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c",
	    			"d", "e", "f" };

	    
	    private static final byte CONTROLLER_A_SLOT = 0x31; // 0x31 is what shows up in the Slot A/B field in inquiry response.  Ascii for '1'

	    /**
	     * Polling steps for getInquiryDataThruUTM: 100 ms per retry, giving up once more than 2000
	     * ms have been added.
	     */
	    private static final int SLEEPTIMEINCREMENT = 100;
		private static final int SLEEPTIMEMAX = 2000;
		 /**
		  * cntlrOwned holds either the four-bit priority from the VAC page or one of the negative
		  * markers. Only 1 and 2 add path text to the output.
		  */
		 private static final int PREFERRED_PATH = 0x01;
		 private static final int ALT_PATH = 0x02;
		 private static final int UNKNOWN_PATH = -1;
		 private static final int PATH_NA = -2;
		
		/**
		 * OWNER_NA is set only together with UTMLUN = true, and the output switch runs only for
		 * non-UTM LUNs, so OWNER_NA never reaches the default branch there.
		 */
		enum PathState {
			 // Path Owner State
			 // Owner NA Security Mode - Explicit mode only
			 OWNER_NA,
			 // Owner UnknownSecurity Mode
			 OWNER_UNKNOWN,
			 // Not Owned
			 CLT_NOT_OWNED,
			 // Owned
			 CLT_OWNED,
			 
			 // Path Owner state controlled by Controller
			 // Optimized now? Yes OR No
			 OPTIMIZED,
			 // In a state to accept I/O
			 NON_OPTIMIZED,
			 // Unreachable
			 UNAVAILABLE
		 }

		
	    private static final int SENSE_LENGTH = 255;

	    private static Trace m_Trace = Trace.getTrace();

		// Set this variable in parseArgs() if specified
	    private static boolean m_ReportBaseVolumeLabel = false;


	  public static void main(String args[])
	  {
	    String[] names = null;
	    int debugLevel = 0;
	    
	    boolean accessByOpen = false; 
		boolean validDeviceFound = false;
		boolean readWriteLock = true;
        
		AgentServer.displayMessage(AgentServer.STDOUT, AgentResource.getString("SMDEVICES") + VersionStamp.getVersion() + "\n" + AgentResource.getString("BUILT") + VersionStamp.getBuildTime() + "\n" + AgentResource.getString("COPYRIGHT") + "\n");
		// parseArgs must run before the device loop, because it sets m_ReportBaseVolumeLabel and
		// enables tracing.
		parseArgs(args);

		try {
		  UTMDevice.loadAgentLibrary();
		  names = UTMDevice.nativeGetAllDiskDevices();
		} catch(IOException io) {
		  Trace.println(Trace.TRACE_PRINT_ERROR, "IOException occurred when getting array of device names for all potential devices");
		  Trace.printStackTrace(Trace.TRACE_PRINT_DEBUG, io);
			AgentServer.outputAllMessages();		  
		  System.exit(1);
		}
		
		// Did we get back any names strings ?  If not, we don't have any devices, so we exit
		if(names == null) {
		   // Only null ends here. An empty array skips the loop below and exits with status 1 at
		   // the validDeviceFound check.
		   Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- No valid devices found! - Exiting w/ status of 1");
		   AgentServer.displayMessage(AgentServer.STDOUT,AgentResource.getString("NO_DEVICES_FOUND"));
		   System.exit(1);
		         
		}

		// Progress lines use TRACE_PRINT_ERROR so they appear with -t. Buffer dumps use
		// TRACE_PRINT_DEBUG and need -d.
		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: There are " + names.length + " device candidates");

		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: The SMdevices candidates are: ");
    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier:");

		for(int e=0; e<names.length; ++e)
		  {
		    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier:                               " + names[e]);
		  }

		/*
		 * Split up the SMdevices work flow between using UTM and not using UTM
		 */
		for(int e=0; e<names.length; ++e)
		  {
		    UTMDevice device = null;
		    try {
		      Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier:"); 
		      Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: Trying to open device " + names[e]);
		      device = new UTMDevice(names[e], readWriteLock);
		    } catch(IOException io) {
		      Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Caught an IOException on device " + names[e]);
		      Trace.printStackTrace(Trace.TRACE_PRINT_DEBUG, io);
		      continue; // This should not be a fatal error - try next device
		    }
		    
		    // Six-byte INQUIRY CDB: opcode in byte 0 and allocation length 36 (0x24) in byte 4.
		    // EVPD and page code stay 0 for standard data.
		    byte[] scsiCmd = new byte[6];
		    byte[] buffer = new byte[STD_INQUIRY_LENGTH];
		        
		    scsiCmd[0] = STD_INQUIRY;
		    scsiCmd[4] = STD_INQUIRY_LENGTH;
		    
		    // This is to handle the first run through the ioctl for the STD_INQUIRY.
		    // The further queries will be handled in the two methods below. 
		    try {
		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Determining method of obtaining Inquiry data");

		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing Standard Inquiry thru the native code - " + names[e]);
		    	// This first standard inquiry only picks the access path; the chosen method
		    	// repeats it.
		    	device.doSCSIInquiry(scsiCmd, buffer, debugLevel);

		    	Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
		    	Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
		    	Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
		    	Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");

		    } catch(IOException io) {
		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Caught an IOException on device " + names[e]);
		    	Trace.printStackTrace(Trace.TRACE_PRINT_DEBUG, io);
		    	// Close the native device handle here and move on to the next device
		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Closing device " + names[e]);
		    	device.close();
		    	continue; // This should not be a fatal error - try next device
		    } catch (NoSuchAlgorithmException e1) {
		    	// A NoSuchAlgorithmException from doSCSIInquiry selects UTM access. accessByOpen
		    	// is never reset, so every later name in the list also goes through the UTM path.
		    	accessByOpen = true;
		    }
		        
		    // Once the UTM path is chosen there is no fallback to SCSI INQUIRY through native code
		    boolean outcome = false;
		    if (accessByOpen) {
		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- ALL INQUIRIES WILL BE PERFORMED THRU THE UTM LUN");
		    	// From here the called method owns the device handle and closes it on every
		    	// return.
		    	outcome = 
		    		performInquiryThruUTM(device, names[e]);
		    	/*
		    	 * It is entirely possible that on the same uni, some LUNs are managed by CONTROLLER A
		    	 * and others by Controller B. When this is the case - we will have both - valid NATIVE
		    	 * and UTM LUNs on the same uni.
		    	 * 
		    	 * We need to work thru the complete list of LUNs for the uni and only set validDeviceFound
		    	 * to TRUE if we have found a valid device (NATIVE or UTM) 
		    	 */
		    	if (outcome) {
		    		validDeviceFound = true;
		    	}
		    } else {
		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- ALL INQUIRIES WILL BE PERFORMED THRU THE NATIVE CODE ");
		    	outcome = 
		    		performNativeInquiry(device, names[e]);
		    	if (outcome) {
		    		validDeviceFound = true;
		    	}
		    }        
		  }
		        
		if(!validDeviceFound) {
			Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- No valid devices found! - Exiting w/ status of 1");
			AgentServer.displayMessage(AgentServer.STDOUT,AgentResource.getString("NO_DEVICES_FOUND"));
		    System.exit(1);
		}    

		AgentServer.outputAllMessages();
		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- SMdevices has completed - Exiting!");
		System.exit(0);
	  }


	  private static long bytesToLong(byte inBytes[], int startPosition)
	  {
	    // Reads eight bytes big-endian starting at startPosition. Example: 00 00 00 00 00 00 01 02
	    // gives 0x0102 = 258. currentPosition starts on the last of the eight bytes, the least
	    // significant one.
	    int currentPosition = startPosition+8-1; // length of the long on the stack
	    long returnLong =0;
	    int shiftBy = 0;
	    
	    // Needs startPosition + 8 <= inBytes.length. LUN_OFFSET 167 needs at least 175 bytes,
	    // which the 255-byte extended ID page has.
	    if(inBytes.length-startPosition < 8) { // if the buffer's not that long
	      throw new RuntimeException("DeviceIdentifier.bytesToLong() called with startPosition=" + startPosition
					+ " and a buffer of length " + inBytes.length);
	    }

	    for(; currentPosition >= startPosition; currentPosition--, shiftBy += 8) { // start at LSB
	      // Masking keeps a byte such as 0xFF at 255. Without it, the sign-extended -1 would set
	      // every higher bit of the sum.
	      long maskedByte = inBytes[currentPosition] & 0x000000ff;
	      
	      // Each byte lands in its own eight bits, so adding gives the same result as OR-ing.
	      returnLong += (maskedByte << shiftBy);
	    }

	    return(returnLong);
	  }

	  
	  public static String toHexNoSpaces(byte[] _byteArray)
	    {
	        // Two lowercase hex digits per byte, high nibble first, no separators. Example: {0x60,
	        // 0xA0} gives "60a0". An empty array gives an empty string.
	        StringBuffer tmpStringBuf = new StringBuffer(
	                (2 * _byteArray.length) + 1);

	        for (int i = 0; i < _byteArray.length; i++)
	        {
	            short t_half = 0;
	            // The shift sign-extends negative bytes; the 0x000F mask keeps only the high
	            // nibble, so 0xA0 still yields index 10.
	            t_half = (short) ((_byteArray[i] >> 4) & 0x000F);
	            tmpStringBuf.append(m_HexTable[t_half]);
	            t_half = (short) (_byteArray[i] & 0x000F);
	            tmpStringBuf.append(m_HexTable[t_half]);
	        }
	        return tmpStringBuf.toString();
	    }


	  /**
	   * Walks LUNs 0 to 255 through the UTM LUN of this device. Prints one line for each LUN that
	   * passes the checks and has an OS name. Returns true only if at least one line was printed.
	   * Closes the device on every return.
	   */
	  private static boolean performInquiryThruUTM(UTMDevice device, String tmpDevName)
	  {
		    long wwn = 0;
		    String device_str = null;
		    String productID = null;
		    String volumeName = null;
		    String WWN = null;
		    String arrayLabel = null;
		    String prefPathResult = "";
		    String failbackResult = "";

		    boolean UTMLUN = false;
		    boolean lunListed = false;
		    PathState volOwned = PathState.OWNER_UNKNOWN;
		    int cntlrOwned = UNKNOWN_PATH;
		    int vpppOffset;
		    int alueae = 0;
		    int albp = 0;
		    int tpgde = 0;

		    // Variables for VAC VPD page
		    int aapp = 0;
		    int albs = 0;
		    int tfs = 0;

		    /*
		     * A fresh vector for every device, so that it never holds pages reported by a previous device.
		     */
		    Vector supportedPages = new Vector();
		        
		    byte[] utmProbe = new byte[UTMDevice.UTM_BLOCK_SIZE];
		   
		    try {

		    	// A device that is not a UTM LUN returns false without setting validDeviceFound.
		    	// The handle is closed here because the caller does not close it.
		    	if(!UTMDevice.isUTMDevice(tmpDevName, utmProbe, false)) {
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Not a UTM device - " + tmpDevName);

		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Closing device " + tmpDevName);
		    		device.close();

		    		return false; // this isn't an exception condition, we just don't want to continue with this device
		    	}

		    } catch(IOException io) {
		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Cannot determine if LUN is UTM (IOException) - " + tmpDevName);
		    	Trace.printStackTrace(Trace.TRACE_PRINT_DEBUG, io);

		    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Closing device " + tmpDevName);
		    	device.close();

		    	return false; // this isn't an exception condition, we just don't want to continue with this device
		    }

		    byte controllerSlot = 0x00;
		    
		    final int NOT_DONE = 0; 
		    // The SBS page, and with it controllerSlot, is read once per device, on the first LUN
		    // that gets past the WWN check. Later LUNs reuse that slot value.
		    int baseVLRead = NOT_DONE;

		    // 256 LUNs, 0 through MAX_LUN_SUPPORTED inclusive; each one costs several UTM round
		    // trips.
		    for(int lun = 0;lun <= MAX_LUN_SUPPORTED;lun++){
		    	// Reset per LUN. The labels and WWN below are also reassigned before every output
		    	// line.
		    	UTMLUN = false;
		    	try {
		    		byte[] scsiCmd = new byte[6];
		    		byte[] buffer = new byte[STD_INQUIRY_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY; // perform standard inquiry on the Base LUN
		    		scsiCmd[4] = (byte)STD_INQUIRY_LENGTH;

		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing Standard Inquiry thru UTM LUN - " + tmpDevName);
		    		
		    		getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
		    		
		    		
		    		Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
		    		Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
		    		Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
		    		Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");


		    		if(buffer[OWNEDLUN_OFFSET] != 0){
		    			Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Do not own this LUN - " + tmpDevName);
		    			continue;
		    		}// only open and do sets on the owned LUNs.

		    		// Read now because buffer is replaced by every following inquiry. It is
		    		// compared with UNIVERSALXPORT only after the extended ID page.
		    		productID = new String(buffer,PRODUCTID_OFFSET,PRODUCTID_LENGTH);
		    		
		    		// Which pages does the controller support - supportedPages vector will have what is supported
		    		scsiCmd = new byte[6];
		    		buffer = new byte[STD_SUPPORTED_VPD_PAGE_INQUIRY_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)STD_SUPPORTED_VPD_PAGE_INQUIRY;
		    		scsiCmd[4] = (byte)STD_SUPPORTED_VPD_PAGE_INQUIRY_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing Inquiry thru UTM LUN to find Supported VPD pages for - " + tmpDevName);
		    		
		    		getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
		    		
		    		// Byte 3 is the list length and the page codes start at byte 4, so the list
		    		// ends at byte 3 + page_length. The byte is read signed, so a length above 127
		    		// reads as negative and no pages are recorded.
		    		int page_length = buffer[3];
		    		if (page_length > 0) {
		    			// Log the list of supported VPD pages
		    			byte byteList[] = new byte[page_length];
		    			int b = 0;
		    			// there are some random tags inside this buffer, we just want to add Supported VPD pages to
		    			// supportedPages vector
		    			for (int j = 4; j <= (3 + page_length); ++j, ++b) {
		    				// supportedPages is shared by all LUNs of this device, so pages
		    				// reported for one LUN stay in the list for later LUNs. Repeated
		    				// entries do not change what contains() returns.
		    				supportedPages.addElement(buffer[j]);
		    				byteList[b] = buffer[j];
		    			}
		    			Trace.println(Trace.TRACE_PRINT_ERROR, "Supported VPD pages for - " + tmpDevName);
		    			Trace.println(Trace.TRACE_PRINT_ERROR, Trace.bytesToString(byteList));
		    		}

		    		// HW VPD inquiry
		    		scsiCmd = new byte[6];
		    		buffer = new byte[HW_VERSION_VPD_PAGE_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)HW_VERSION_VPD_PAGE;
		    		scsiCmd[4] = (byte)HW_VERSION_VPD_PAGE_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing HW VPD Inquiry thru UTM LUN - " + tmpDevName);

		    		getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
		    		
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The HW VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    
		    		device_str = new String(buffer, STAMP_OFFSET, STAMP_LENGTH);
		    		// Each stamp check that fails skips only this LUN; the loop goes on with the
		    		// next one.
		    		if(!device_str.equals(S4HWSTAMP)) {
		    			// this should not be an exception condition, since we may run into stuff that isn't a 4xxx
		    			Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the HW VPD Identifier!");
		    			continue;
		    		}
				    
		    		
			    // FW VPD inquiry
		    		scsiCmd = new byte[6];
		    		buffer = new byte[FW_VERSION_VPD_PAGE_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)FW_VERSION_VPD_PAGE;
		    		scsiCmd[4] = (byte)FW_VERSION_VPD_PAGE_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing FW VPD Inquiry thru UTM LUN - " + tmpDevName);
		    		getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
		    		
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The FW VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
		    		
		    		device_str = new String(buffer, STAMP_OFFSET, STAMP_LENGTH);
		    		if(!device_str.equals(S4FWSTAMP)) {
		    			// this should not be an exception condition, since we may run into stuff that isn't a 4xxx
		    			Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the FW VPD Identifier!");
		    			continue;
		    		}
		    		
			    // SW VPD inquiry
		    		scsiCmd = new byte[6];
		    		buffer = new byte[SW_VERSION_VPD_PAGE_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)SW_VERSION_VPD_PAGE;
		    		scsiCmd[4] = (byte)SW_VERSION_VPD_PAGE_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing SW VPD Inquiry thru UTM LUN - " + tmpDevName);
		    		getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
		    		
		    		device_str= new String(buffer, STAMP_OFFSET, STAMP_LENGTH);
		    		
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The SW VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
		    		
				    if(!device_str.equals(S4SWSTAMP)) {
					// this should not be an exception condition, since we may run into stuff that isn't a 4xxx
					Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the SW VPD Identifier!");
					continue;
				    }
				    
				    /*
				     * Send VAC VPD page inquiry if firmware on the uni supports it. We have the list of pages on
				     * supported vector, obtained through the UTM LUN.
				     */
				    
				    Byte vaccObj = (byte)VAC_VPD_PAGE;
				    // contains() compares boxed values, so the probe must be a Byte. An Integer
				    // 0xC9 would never match the stored Byte elements.
				    if(supportedPages.contains(vaccObj)) {
				    	/*
				    	 * Firmware supports VPD page for the management of ALUA state and LUN placement.
				    	 */
				    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Controller supports VACC VPD page 0xC9");
				    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier:");
				    	
				    	scsiCmd = new byte[6];
				    	buffer = new byte[VAC_VPD_PAGE_LENGTH];
				    	
				    	scsiCmd[0] = (byte)STD_INQUIRY;
				    	scsiCmd[1] = (byte)EVPD_ON;
				    	scsiCmd[2] = (byte)VAC_VPD_PAGE;
				    	scsiCmd[4] = (byte)VAC_VPD_PAGE_LENGTH;
				    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing vacc VPD Inquiry thru UTM LUN - " + tmpDevName);
				    	
				    	getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
						
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The vacc VPD Inquiry buffer is: ");
					    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    	
				    	device_str= new String(buffer, STAMP_OFFSET, VAC_STAMP_LENGTH);
				    	if(!device_str.equals(VACCSTAMP)) {
				    		// failed check for vacc VPD
				    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the vacc VPD Identifier!");
				    		// A wrong VAC stamp is treated like firmware without the page: unknown
				    		// ownership, no path and no extra text.
				    		volOwned = PathState.OWNER_UNKNOWN;
				    		cntlrOwned = UNKNOWN_PATH;
				    		prefPathResult = "";
				    		failbackResult = "";
				    	} else {
				    		
				    		/*
				    		 * Check the VAC VPD page first for ALUA, to decide between IMPLICIT and EXPLICIT mode.
				    		 * In case of EXPLICIT - the "VOLOWNED" flag is reported.
				    		 * In case of IMPLICIT - the asymmetric access state is reported.
				    		 * Also if alua is set, check bytes representing TFS/AAPP/ALBS (aka SAM)
				    		 */
				    		
				    		prefPathResult = "";
				    		failbackResult = "";

				    		alueae = decodeByte(buffer, ALUEAE_TPGDE_ALBP_OFFSET, ALUEAE_ENABLED_MASK);
				    		tpgde = decodeByte(buffer, ALUEAE_TPGDE_ALBP_OFFSET, TPGDE_MASK);
				    		albp = decodeByte(buffer, ALUEAE_TPGDE_ALBP_OFFSET, ALBP_MASK);
				    		// The ALUA states are used only when ALUEAE has all three bits set and
				    		// TPGDE is set. Otherwise bit 0 of byte 8 gives owned or not owned.
				    		if (alueae == ALUEAE_ENABLED && tpgde == TPGDE_ENABLED){
				    			// Check ALUA specific byte (10, bits 3-0) for state - Optimized or Non-Optimized
				    			if ((buffer[ASYMMETRIC_ACCESS_STATE_OFFSET] & ASYMMETRIC_ACCESS_STATE_MASK) == ALUA_OPTIMIZED) {
				    				volOwned = PathState.OPTIMIZED;
				    			} else if ((buffer[ASYMMETRIC_ACCESS_STATE_OFFSET] & ASYMMETRIC_ACCESS_STATE_MASK) == ALUA_NON_OPTIMIZED) {
				    				volOwned = PathState.NON_OPTIMIZED;
				    			} else {
				    				volOwned = PathState.UNAVAILABLE;
				    			}
				    		} else {		
				    			// Check mojave 4020 specific Byte 8 bit 0 for Implicit Mode
				    			if ((buffer[VOLOWNED_OFFSET] & VOLOWNED_MASK) == 0x01){
				    				volOwned = PathState.CLT_OWNED;
				    			} else {
				    				volOwned = PathState.CLT_NOT_OWNED;
					    		} 
				    		}
			    			// UTM based path priority is bit 3:0 in byte 9 in Mojave 4020 formatted VPD page.
				    		// SAM based standby/alt path priority is bit 3:0 in byte 15.
				    		vpppOffset = 9;
				    		// With ALBP set, the path priority moves from byte 9 to byte 15. Both
				    		// lie inside the 47-byte VAC page.
				    		if( albp != 0 ){
				    			vpppOffset = 15;
				    		}
				    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Using vppp offset of " + vpppOffset);
				    		// The AAPP, ALBS and TFS texts are built only when ALBP is set and
				    		// ALUEAE has all three bits. Otherwise both strings stay empty and are
				    		// left out of the output line.
				    		if( albp != 0 && alueae == ALUEAE_ENABLED){
				    			// Check AAPP, TFS and ALBS fields
				    			aapp = decodeByte(buffer, AAPP_ALBS_TFS_OFFSET,AAPP_MASK);
				    			albs = decodeByte(buffer, AAPP_ALBS_TFS_OFFSET,ALBS_MASK);
				    			tfs =  decodeByte(buffer, AAPP_ALBS_TFS_OFFSET, TFS_MASK);
				    			if (aapp == AAPP_IS_ADMIN_ASSIGNED) {
				    				if(albs == ALBS_IS_NOT_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_USER_DISABLED_HOST_TYPE_RESTRICTED"); 
				    				} else if(albs == ALBS_IS_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_USER_DISABLED");
				    				}
				    			} else if (aapp == AAPP_IS_NOT_ADMIN_ASSIGNED) {
				    				if(albs == ALBS_IS_NOT_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_HOST_TYPE_RESTRICTED");
				    				} else if(albs == ALBS_IS_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("YES");
				    				}
				    			}
				    			
				    			if( prefPathResult.isEmpty() ) {
				    				Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Error: VAC VPD page has ALBP and ALUEAE set but AAPP or ALBS is 0.");
				    				prefPathResult = AgentResource.getString("UNDEFINED_FIELD");
				    			}
				    			
				    			prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_TAG") + prefPathResult;
				    	
				    			if( tfs == TFS_IS_SUPPORTED || tfs == TFS_IS_NOT_SUPPORTED ) {
				    				failbackResult = AgentResource.getString("IMPLICIT_FAILBACK_TAG") + ((tfs == TFS_IS_SUPPORTED) ? AgentResource.getString("YES") : AgentResource.getString("NO"));
				    			} else {
				    				Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Error: VAC VPD page has bad value for TFS field.");
				    				failbackResult = AgentResource.getString("IMPLICIT_FAILBACK_TAG") + AgentResource.getString("UNDEFINED_FIELD");
				    			}
				    		}
				    		
				    		// Takes the low four bits of the chosen byte. Only 1 (preferred) and 2
				    		// (alternate) add path text later.
				    		cntlrOwned = (buffer[vpppOffset] & VOLPREFPATHPRIORITY_MASK);
				    	}
				    }
				    else {
				    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Controller has PRE Mojave firmware ");
				    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier:");
				    				    	
				    	volOwned = PathState.OWNER_UNKNOWN;
				    	cntlrOwned = UNKNOWN_PATH;
				    }

				    // Extended ID VPD Inquiry - labels, WWN and LUN
		    		scsiCmd = new byte[6];
		    		byte edidBuffer[] = new byte[EXTENDED_ID_PAGE_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)EXTENDED_ID_PAGE;
		    		scsiCmd[4] = (byte)EXTENDED_ID_PAGE_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing edid VPD Inquiry thru UTM LUN - " + tmpDevName);

		    		getInquiryDataThruUTM(tmpDevName, scsiCmd, edidBuffer, device, lun);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The edid VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", edidBuffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");

		    		// Storage array user label
		    		int tmpLength = edidBuffer[SAUSRLABELLENGTH_OFFSET];
		    		// The length is a signed byte, at most 127, so 107 + 127 = 234 stays inside
		    		// the 255-byte page.
		    		byte[] byteDeviceName = new byte[tmpLength];
		    		for(int j = 0; j < tmpLength; ++j){
		    			byteDeviceName[j] = edidBuffer[SAUSRLABEL_OFFSET + j];
		    		} 

		    		arrayLabel = UnicodeTranslator.getString(byteDeviceName);
		    		arrayLabel = arrayLabel.trim();
		    		
		    		// The UTM LUN itself is still listed, with UTM_LUN_NAME and no ownership or
		    		// path details.
		    		if(productID.equals(UNIVERSALXPORT)) {
		    			volOwned = PathState.OWNER_NA; // no ownership is reported for the UTM LUN
		    			cntlrOwned = PATH_NA; // no preferred path is reported for the UTM LUN
		    			volumeName = AgentResource.getString("UTM_LUN_NAME");
		    			UTMLUN = true;
		    		} else {

		    			// The volume label follows the same rule: 29 + 127 = 156 stays inside the
		    			// page.
		    			tmpLength = edidBuffer[VOLUSRLABELLENGTH_OFFSET];

		    			byteDeviceName = new byte[tmpLength];

		    			for(int j = 0; j< tmpLength; ++j){
		    				byteDeviceName[j] = edidBuffer[VOLUSRLABEL_OFFSET + j];
		    			} 

		    			volumeName = UnicodeTranslator.getString(byteDeviceName);
		    			volumeName = volumeName.trim();

		    		}

		    		// wwn is the eight-byte big-endian value at LUN_OFFSET (bytes 167..174) and is
		    		// printed in column 3. The hex unique ID goes to column 4.
		    		wwn = bytesToLong(edidBuffer, LUN_OFFSET);

		    		int wwn_length = edidBuffer[VOLUNIQUEIDLENGTH_OFFSET];
		    		
		    		// wwnCheck tests to see if WWN is all nulls or  nulls and spaces
                    // Need to test for null AND 0x20bytes, at the same time
                    byte[] wwnCheck = new byte[wwn_length];
                    // Now assume null and space, if we have even one second then
		    		// we will use it as valid WWN
                    boolean validATTOWWN = false;
                    // 0x00 and 0x20 are NUL and ASCII space. A single byte outside these two marks
                    // the ID as usable.
                    for(int j = 0; j < wwn_length; ++j){
                        wwnCheck[j] = edidBuffer[VOLUNIQUEID_OFFSET + j] ;
                        if(wwnCheck[j] != 0x00 && wwnCheck[j] != 0x20) {
                            validATTOWWN = true;
                        }
                    }
                    // ONLY if we had at least one valid ATTO WWN in the wwnCheck
                    // byte array, then continue on with this device. This will also
                    // will screen out Bootable 4xxx uni.
                    if(!validATTOWWN) {
                        Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- The LUN DOES NOT have a valid WWN (all null or spaces)");
                        // Dont let null wwn case to stop the flow
                        continue;
                    }
		    		// Tests for WWN checking are done
		    		
		    		WWN = toHexNoSpaces(wwnCheck);

		    		if(baseVLRead == NOT_DONE){
		    			// Standard VPD SBS Inquiry - SLOT field
		    			scsiCmd = new byte[6];
		    			buffer = new byte[SBS_VPD_PAGE_LENGTH];
		    			
		    			scsiCmd[0] = (byte)STD_INQUIRY;
		    			scsiCmd[1] = (byte)EVPD_ON;
		    			scsiCmd[2] = (byte)SBS_VPD_PAGE;
		    			scsiCmd[4] = (byte)SBS_VPD_PAGE_LENGTH;
	
		    			Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing subs VPD Inquiry thru UTM LUN - " + tmpDevName);

		    			getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
		    			Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
		    			Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The subs VPD Inquiry buffer is: ");
		    			Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
		    			Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
	 
		    			controllerSlot = buffer[SLOT_ID_OFFSET];

		    			baseVLRead = 1;
		    		}
					
					// get base volume label of ALUA volumes
				    if(m_ReportBaseVolumeLabel && supportedPages.contains((byte)RVS_IDENTIFIER_PAGE)) {
		    		scsiCmd = new byte[6];
		    		buffer = new byte[RVS_IDENTIFIER_PAGE_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)RVS_IDENTIFIER_PAGE;
		    		scsiCmd[4] = (byte)RVS_IDENTIFIER_PAGE_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing RVS VPD Inquiry thru the native code - " + tmpDevName);
		    		getInquiryDataThruUTM(tmpDevName, scsiCmd, buffer, device, lun);
	
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The RVS VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    
				    // Byte 3 is read signed, so it must be within 83..127 for the label to be
				    // read.
				    if(buffer[RVS_PAGE_LENGTH_OFFSET] >= RVS_PAGE_FIXED_LENGTH) {
				    	int volumeLabelLength = buffer[BASE_VOLUME_LABEL_LENGTH_OFFSET];
				    	if(volumeLabelLength != 0) {
					    	// Arrays.copyOfRange pads with zero bytes when the end passes the
					    	// 88-byte buffer. For example, a label length of 70 reads up to index
					    	// 97.
					    	String baseVolumeLabel = UnicodeTranslator.getString(Arrays.copyOfRange(buffer, BASE_VOLUME_LABEL_OFFSET, BASE_VOLUME_LABEL_OFFSET+volumeLabelLength)).trim();
							// The base volume label is appended after a colon, e.g. "vol1:base1".
							volumeName += ":" + baseVolumeLabel;
				    	}
				    }
				}
		    	} catch(IOException io) {
		    		// An IOException skips only this LUN; the loop goes on with the next LUN
		    		// number.
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Caught an IOException on device " + tmpDevName);
		    		Trace.printStackTrace(Trace.TRACE_PRINT_DEBUG, io);

		    		continue; // This should not be a fatal error - try next device
		    	}
		    	
		    	Object col_str[] = new Object[6];

		    	// LUNs with an empty OS name are not printed and do not set lunListed.
		    	String OSName = device.getOSNameForLUN(lun,tmpDevName, WWN);            

		    	if(OSName.length() != 0){
		    		col_str[0] = OSName;
		    		col_str[1] = arrayLabel;
		    		col_str[2] = volumeName;
		    		col_str[3] = Long.toString(wwn);
		    		col_str[4] = WWN;
		    		
		    		if (!UTMLUN) { 
		    			device_str = "";
		    			if (cntlrOwned == PREFERRED_PATH) {
		    				device_str += AgentResource.getString("SMDEVICES_OUTPUT_PREFERRED_PATH");
		    			} else if (cntlrOwned == ALT_PATH) {
		    				device_str +=  AgentResource.getString("SMDEVICES_OUTPUT_ALT_PATH");
		    			}

		    			// Compared with ASCII '1' for controller A. Every other value, including
		    			// the initial 0, prints controller B.
		    			if (controllerSlot == CONTROLLER_A_SLOT) {
		    				device_str += AgentResource.getString("CONTROLLER_A");
		    			} else {
		    				device_str += AgentResource.getString("CONTROLLER_B");
		    			}

		    			switch(volOwned) {
		    			case OWNER_UNKNOWN:
		    				device_str += AgentResource.getString("UNAVAILABLE");
		    				break;
		    			case CLT_OWNED:
		    				device_str +=  AgentResource.getString("OWNED");
		    				break;
		    			case CLT_NOT_OWNED:
		    				device_str += AgentResource.getString("NOT_OWNED");
		    				break;
		    			case OPTIMIZED:
		    				device_str += AgentResource.getString("ALUA_OPTIMIZED");
		    				break;
		    			case NON_OPTIMIZED:
		    				device_str += AgentResource.getString("ALUA_NON_OPTIMIZED");
		    				break;
		    			case UNAVAILABLE:
		    				device_str += AgentResource.getString("ALUA_UNAVAILABLE");
		    				break;
		    			default:
							Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Unknown state for volOwned variable. Something is broken.");
							continue;
		    			}

	    				// A new builder for each LUN keeps one LUN's text out of the next line.
	    				// The text starts with COMMA_SPACE.
	    				StringBuilder temp = new StringBuilder();
	    				temp.append(AgentResource.getString("COMMA_SPACE")).append(device_str);
	    				if (!prefPathResult.isEmpty()) {
	    					temp.append(AgentResource.getString("COMMA_SPACE")).append(prefPathResult);
	    				}
	    				if (!failbackResult.isEmpty()) {
	    					temp.append(AgentResource.getString("COMMA_SPACE")).append(failbackResult);
	    				}
	    				col_str[5] = temp.toString();
	    			} else {
		    			col_str[5] = ""; // no controller ownership is reported for the UTM LUN
		    		}
		    		// Columns 0..5 fill the six placeholders of SMDEVICES_OUTPUT.
		    		AgentServer.displayMessage(AgentServer.STDOUT,MessageFormat.format(AgentResource.getString("SMDEVICES_OUTPUT"),col_str));
		    		lunListed = true;
		    	}
		    }// for
		    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: Closing UTM device " + tmpDevName);
		    device.close();
		    
		    return lunListed;
	   }
	  
	/**
	 * Performs all inquiries for one device thru the native code and prints its output line.
	 */
	private static boolean performNativeInquiry(UTMDevice device, String tmpDevName) {
	    
	    // Queries only the device itself, with no LUN loop. Returns false on any failed check or
	    // IOException and true otherwise. Closes the device on every return.
	    int debugLevel = 0;
	    long wwn = 0;
	    String device_str = null;
	    String productID = null;
	    String volumeName = null;
	    String WWN = null;
	    String arrayLabel = null;
	    StringBuilder temp = new StringBuilder();
	    String prefPathResult = "";
	    String failbackResult = "";
	    
	    int vpppOffset;
	    PathState volOwned = PathState.OWNER_UNKNOWN;
	    // Starts as PATH_NA. The VAC branches below set it to UNKNOWN_PATH or to the decoded
	    // priority.
	    int cntlrOwned = PATH_NA;
	    int alueae = 0;
	    int albp = 0;
	    int tpgde = 0;
	    int aapp = 0;
	    int albs = 0;
	    int tfs = 0;

	    boolean UTMLUN = false;
	    Object col_str[] = null;
	    String outputFormat = null;
	    
        byte controllerSlot = 0x00;
	    boolean validATTOWWN = false;

	    /*
	     * A fresh vector for every device, so that it never holds pages reported by a previous device.
	     */
	    Vector supportedPages = new Vector();
	    
	    byte[] scsiCmd;
	    byte[] buffer;

	    try {
	    	scsiCmd = new byte[6];
	    	buffer = new byte[STD_INQUIRY_LENGTH];
	    	
	    	scsiCmd[0] = (byte)STD_INQUIRY;
	    	scsiCmd[4] = (byte)STD_INQUIRY_LENGTH;

	    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing Standard Inquiry thru the native code - " + tmpDevName);
	    	device.doSCSIInquiry(scsiCmd, buffer, debugLevel);
	    	
	    	Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
	    	Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The Standard Inquiry buffer is: ");
	    	Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
	    	Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
		
	    	// Read now because buffer is replaced by every following inquiry.
	    	productID = new String(buffer,PRODUCTID_OFFSET,PRODUCTID_LENGTH);
	    	
		      // Which pages does the controller support - supportedPages vector will have what is supported
		      scsiCmd = new byte[6];
		      buffer = new byte[STD_SUPPORTED_VPD_PAGE_INQUIRY_LENGTH];
		      
		      scsiCmd[0] = (byte)STD_INQUIRY;
		      scsiCmd[1] = (byte)EVPD_ON;
		      scsiCmd[2] = (byte)STD_SUPPORTED_VPD_PAGE_INQUIRY;
		      scsiCmd[4] = (byte)STD_SUPPORTED_VPD_PAGE_INQUIRY_LENGTH;
		      
		      Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing native Inquiry to find Supported VPD pages for - " + tmpDevName);
		      device.doSCSIInquiry(scsiCmd, buffer, debugLevel);

		      int page_length = buffer[3];
		      if (page_length > 0) {
		    	  // Log the list of supported VPD pages
		    	  byte byteList[] = new byte[page_length];
		    	  int b = 0;
		    	  // there are some random tags inside this buffer, we just want to add Supported VPD pages to
		    	  // supportedPages vector
		    	  for (int j = 4; j <= (3 + page_length); ++j, ++b) {
		    		  supportedPages.addElement(buffer[j]);
		    		  byteList[b] = buffer[j];
		    	  }
		    	  Trace.println(Trace.TRACE_PRINT_ERROR, "Supported VPD pages for - " + tmpDevName);
		    	  Trace.println(Trace.TRACE_PRINT_ERROR, Trace.bytesToString(byteList));
		      }			        


		    	// HW VPD inquiry
			    	scsiCmd = new byte[6];
			    	buffer = new byte[HW_VERSION_VPD_PAGE_LENGTH];
			    	
			    	scsiCmd[0] = (byte)STD_INQUIRY;
			    	scsiCmd[1] = (byte)EVPD_ON;
			    	scsiCmd[2] = (byte)HW_VERSION_VPD_PAGE;
			    	scsiCmd[4] = (byte)HW_VERSION_VPD_PAGE_LENGTH;
	
			    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing HW VPD Inquiry thru the native code - " + tmpDevName);
			    	device.doSCSIInquiry(scsiCmd, buffer, debugLevel);
	
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The HW VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    
			    	device_str = new String(buffer, STAMP_OFFSET, STAMP_LENGTH);
			    	if(!device_str.equals(S4HWSTAMP)) {
					   // this should not be an exception condition, since we may run into stuff that isn't a 4xxx
					    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the HW VPD Identifier!");
					    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Closing device " + tmpDevName);
					    device.close();
					    return false;
					}
			    // FW VPD inquiry
			    	scsiCmd = new byte[6];
			    	buffer = new byte[FW_VERSION_VPD_PAGE_LENGTH];
			    	
			    	scsiCmd[0] = (byte)STD_INQUIRY;
			    	scsiCmd[1] = (byte)EVPD_ON;
			    	scsiCmd[2] = (byte)FW_VERSION_VPD_PAGE;
			    	scsiCmd[4] = (byte)FW_VERSION_VPD_PAGE_LENGTH;
	
			    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing FW VPD Inquiry thru the native code - " + tmpDevName);
			    	device.doSCSIInquiry(scsiCmd, buffer, debugLevel);
	
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The FW VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
	
			    	device_str = new String(buffer, STAMP_OFFSET, STAMP_LENGTH);
			    	if(!device_str.equals(S4FWSTAMP)) {
					   // this should not be an exception condition, since we may run into stuff that isn't a 4xxx
					    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the FW VPD Identifier!");
					    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Closing device " + tmpDevName);
					    device.close();
					    return false;
					}
			    // SW VPD inquiry
			    	scsiCmd = new byte[6];
			    	buffer = new byte[SW_VERSION_VPD_PAGE_LENGTH];
			    	
			    	scsiCmd[0] = (byte)STD_INQUIRY;
			    	scsiCmd[1] = (byte)EVPD_ON;
			    	scsiCmd[2] = (byte)SW_VERSION_VPD_PAGE;
			    	scsiCmd[4] = (byte)SW_VERSION_VPD_PAGE_LENGTH;
	
			    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing SW VPD Inquiry thru the native code - " + tmpDevName);
			    	device.doSCSIInquiry(scsiCmd, buffer, debugLevel);
			    	

				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The SW VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");	            
			    	
			    	device_str= new String(buffer, STAMP_OFFSET, STAMP_LENGTH);
			    	if(!device_str.equals(S4SWSTAMP)) {
					   // this should not be an exception condition, since we may run into stuff that isn't a 4xxx
					    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the SW VPD Identifier!");
					    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Closing device " + tmpDevName);
					    device.close();
					    return false;
					}

			    	// VAC VPD page inquiry
			    	scsiCmd = new byte[6];
		    		buffer = new byte[VAC_VPD_PAGE_LENGTH];

		    		scsiCmd[0] = (byte) STD_INQUIRY;
		    		scsiCmd[1] = (byte) EVPD_ON;
		    		scsiCmd[2] = (byte) VAC_VPD_PAGE;
		    		scsiCmd[4] = (byte) VAC_VPD_PAGE_LENGTH;

				    /*
				     * Send VAC VPD page inquiry if firmware on the uni supports it. We have the list of pages on
				     * supported vector.
				     */
				    
				    Byte vaccObj = (byte)VAC_VPD_PAGE;
				    // scsiCmd and buffer are prepared above but sent only if the page is listed.
				    if(supportedPages.contains(vaccObj)) {

			    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Controller supports VACC VPD page 0xC9");
			    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier:");
					    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing vacc VPD Inquiry thru the native code - " + tmpDevName);

				    	device.doSCSIInquiry(scsiCmd, buffer, debugLevel);
	    		
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The vacc VPD Inquiry buffer is: ");
					    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
		    		
					    device_str= new String(buffer, STAMP_OFFSET, VAC_STAMP_LENGTH);
					    if(!device_str.equals(VACCSTAMP)) {
					    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Could not find the vacc VPD Identifier!");
					    	volOwned = PathState.OWNER_UNKNOWN;
					    	cntlrOwned = UNKNOWN_PATH;
					    }
					    else {
					    	/*
				    		 * Check the VAC VPD page first for ALUA, to decide between IMPLICIT and EXPLICIT mode.
				    		 * In case of EXPLICIT - the "VOLOWNED" flag is reported.
				    		 * In case of IMPLICIT - the asymmetric access state is reported.
				    		 * Also if alua is set, check bytes representing TFS/AAPP/ALBS (aka SAM)
				    		 */
				    		
				    		alueae = decodeByte(buffer, ALUEAE_TPGDE_ALBP_OFFSET, ALUEAE_ENABLED_MASK);
				    		tpgde = decodeByte(buffer, ALUEAE_TPGDE_ALBP_OFFSET, TPGDE_MASK);
				    		albp = decodeByte(buffer, ALUEAE_TPGDE_ALBP_OFFSET, ALBP_MASK);
				    		
				    		if (alueae == ALUEAE_ENABLED && tpgde == TPGDE_ENABLED){
				    			// Check ALUA specific byte (10, bits 3-0) for state - Optimized or Non-Optimized
				    			if ((buffer[ASYMMETRIC_ACCESS_STATE_OFFSET] & ASYMMETRIC_ACCESS_STATE_MASK) == ALUA_OPTIMIZED) {
				    				volOwned = PathState.OPTIMIZED;
				    			} else if ((buffer[ASYMMETRIC_ACCESS_STATE_OFFSET] & ASYMMETRIC_ACCESS_STATE_MASK) == ALUA_NON_OPTIMIZED) {
				    				volOwned = PathState.NON_OPTIMIZED;
				    			} else {
				    				volOwned = PathState.UNAVAILABLE;
				    			}
				    		} else {		
				    			// Check mojave 4020 specific Byte 8 bit 0 for Implicit Mode
				    			if ((buffer[VOLOWNED_OFFSET] & VOLOWNED_MASK) == 0x01){
				    				volOwned = PathState.CLT_OWNED;
				    			} else {
				    				volOwned = PathState.CLT_NOT_OWNED;
				    			} 
				    		}
			    			// UTM based path priority is bit 3:0 in byte 9 in Mojave 4020 formatted VPD page.
				    		// SAM based standby/alt path priority is bit 3:0 in byte 15.
				    		vpppOffset = 9;	
				    		if( albp != 0 ){
				    			vpppOffset = 15;
				    		}
				    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Using vppp offset of " + vpppOffset);
				    		if( albp != 0 && alueae == ALUEAE_ENABLED){
				    			// Check AAPP, TFS and ALBS fields
				    			aapp = decodeByte(buffer, AAPP_ALBS_TFS_OFFSET,AAPP_MASK);
				    			albs = decodeByte(buffer, AAPP_ALBS_TFS_OFFSET,ALBS_MASK);
				    			tfs =  decodeByte(buffer, AAPP_ALBS_TFS_OFFSET, TFS_MASK);
				    			if (aapp == AAPP_IS_ADMIN_ASSIGNED) {
				    				if(albs == ALBS_IS_NOT_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_USER_DISABLED_HOST_TYPE_RESTRICTED"); 
				    				} else if(albs == ALBS_IS_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_USER_DISABLED");
				    				}
				    			} else if (aapp == AAPP_IS_NOT_ADMIN_ASSIGNED) {
				    				if(albs == ALBS_IS_NOT_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_HOST_TYPE_RESTRICTED");
				    				} else if(albs == ALBS_IS_SUPPORTED) {
				    					prefPathResult = AgentResource.getString("YES");
				    				}
				    			}
				    			if(prefPathResult.isEmpty()) {
				    				Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Error: VAC VPD page has ALBP and ALUEAE set but AAPP or ALBS is 0.");
				    				prefPathResult = AgentResource.getString("UNDEFINED_FIELD");
				    			}
				    			
				    			prefPathResult = AgentResource.getString("PREF_PATH_AUTO_CHANGE_TAG") + prefPathResult;

				    			if(tfs == TFS_IS_SUPPORTED || tfs == TFS_IS_NOT_SUPPORTED) {
				    				failbackResult = AgentResource.getString("IMPLICIT_FAILBACK_TAG") + ((tfs == TFS_IS_SUPPORTED) ? AgentResource.getString("YES") : AgentResource.getString("NO"));
				    			} else {
				    				Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Error: VAC VPD page has bad value for TFS field.");
				    				failbackResult = AgentResource.getString("IMPLICIT_FAILBACK_TAG") + AgentResource.getString("UNDEFINED_FIELD");
				    			} 
				    		}
				    		
				    		cntlrOwned = (buffer[vpppOffset] & VOLPREFPATHPRIORITY_MASK);
					    }
				    } else {
				    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Controller has PRE Mojave firmware ");
				    	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier:");
				    				    	
				    	volOwned = PathState.OWNER_UNKNOWN;
				    	cntlrOwned = UNKNOWN_PATH;
				    }
		        		
				    // Extended ID VPD Inquiry - labels, WWN and LUN
		    		scsiCmd = new byte[6];
		    		buffer = new byte[EXTENDED_ID_PAGE_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)EXTENDED_ID_PAGE;
		    		scsiCmd[4] = (byte)EXTENDED_ID_PAGE_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing edid VPD Inquiry thru the native code - " + tmpDevName);

		    		device.doSCSIInquiry(scsiCmd,buffer,debugLevel);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The edid VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");

		    		// Storage array user label
		    		int tmpLength = buffer[SAUSRLABELLENGTH_OFFSET];
		    		byte[] byteDeviceName = new byte[tmpLength];
		    		for(int j = 0; j < tmpLength; ++j){
		    			byteDeviceName[j] = buffer[SAUSRLABEL_OFFSET + j];
		    		} 

		    		arrayLabel = UnicodeTranslator.getString(byteDeviceName);
		    		arrayLabel = arrayLabel.trim();

		    		if(productID.equals(UNIVERSALXPORT)) {
		    			volOwned = PathState.OWNER_NA; // no ownership is reported for the UTM LUN
		    			cntlrOwned = PATH_NA; // no preferred path is reported for the UTM LUN
		    			volumeName = AgentResource.getString("UTM_LUN_NAME");
		    			UTMLUN = true;
		    		} else {
		    			tmpLength = buffer[VOLUSRLABELLENGTH_OFFSET];

		    			byteDeviceName = new byte[tmpLength];

		    			for(int j = 0; j< tmpLength; ++j){
		    				byteDeviceName[j] = buffer[VOLUSRLABEL_OFFSET + j];
		    			} 

		    			volumeName = UnicodeTranslator.getString(byteDeviceName);
		    			volumeName = volumeName.trim();
	    			}

		    		wwn = bytesToLong(buffer, LUN_OFFSET);

		    		int wwn_length = buffer[VOLUNIQUEIDLENGTH_OFFSET];
		    		
		    		// wwnCheck tests to see if WWN is all nulls or  nulls and spaces
                    // Need to test for null AND 0x20bytes, at the same time
                    byte[] wwnCheck = new byte[wwn_length];
                    // Now assume null and space, if we have even one second then
		    		// we will use it as valid WWN
                    validATTOWWN = false;
                    for(int j = 0; j < wwn_length; ++j){
                        wwnCheck[j] = buffer[VOLUNIQUEID_OFFSET + j] ;
                        if(wwnCheck[j] != 0x00 && wwnCheck[j] != 0x20) {
                            validATTOWWN = true;
                        }
                    }
                    // ONLY if we had at least one valid ATTO WWN in the wwnCheck
                    // byte array, then continue on with this device. This will also
                    // will screen out Bootable 4xxx uni.
                    if(validATTOWWN) {
    		    		WWN = toHexNoSpaces(wwnCheck);
                    }
                    else {
                        // Unlike the UTM path, an unusable WWN ends the whole device, since only
                        // one LUN is queried here.
                        Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- The LUN DOES NOT have a valid WWN (all null or spaces)");
                        Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: Closing device " + tmpDevName);
                        device.close();
                        return false;
                    }

		    		// Standard VPD SBS Inquiry - SLOT field
		    			scsiCmd = new byte[6];
		    			buffer = new byte[SBS_VPD_PAGE_LENGTH];
		    			
		    			scsiCmd[0] = (byte)STD_INQUIRY;
		    			scsiCmd[1] = (byte)EVPD_ON;
		    			scsiCmd[2] = (byte)SBS_VPD_PAGE;
		    			scsiCmd[4] = (byte)SBS_VPD_PAGE_LENGTH;
	
		    			Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing subs VPD Inquiry thru the native code - " + tmpDevName);

		    			device.doSCSIInquiry(scsiCmd,buffer,debugLevel);
						
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The subs VPD Inquiry buffer is: ");
					    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
					    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
						
		    			// No once-per-device guard is needed here, because this method reads a
		    			// single LUN.
		    			controllerSlot = buffer[SLOT_ID_OFFSET];

				// get base volume label of ALUA volumes
				    if(m_ReportBaseVolumeLabel && supportedPages.contains((byte)RVS_IDENTIFIER_PAGE)) {
		    		scsiCmd = new byte[6];
		    		buffer = new byte[RVS_IDENTIFIER_PAGE_LENGTH];
		    		
		    		scsiCmd[0] = (byte)STD_INQUIRY;
		    		scsiCmd[1] = (byte)EVPD_ON;
		    		scsiCmd[2] = (byte)RVS_IDENTIFIER_PAGE;
		    		scsiCmd[4] = (byte)RVS_IDENTIFIER_PAGE_LENGTH;
	
		    		Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Performing RVS VPD Inquiry thru the native code - " + tmpDevName);
		    		device.doSCSIInquiry(scsiCmd, buffer, debugLevel);
	
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- The RVS VPD Inquiry buffer is: ");
				    Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ", buffer);
				    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: ");
				    
				    if(buffer[RVS_PAGE_LENGTH_OFFSET] >= RVS_PAGE_FIXED_LENGTH) {
				    	int volumeLabelLength = buffer[BASE_VOLUME_LABEL_LENGTH_OFFSET];
				    	if(volumeLabelLength != 0) {
					    	String baseVolumeLabel = UnicodeTranslator.getString(Arrays.copyOfRange(buffer, BASE_VOLUME_LABEL_OFFSET, BASE_VOLUME_LABEL_OFFSET+volumeLabelLength)).trim();
							volumeName += ":" + baseVolumeLabel;
				    	}
				    }
				}
		    				          
		   }catch(IOException e) {
		   
		   		    Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: -- Caught an IOException on device " + tmpDevName);
		   		    Trace.printStackTrace(Trace.TRACE_PRINT_DEBUG, e);

		   		  	// Close the native device handle here and return
		   		    Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Closing device " + tmpDevName);
		   		    device.close();
		   		   
		   		    return false; // This should not be a fatal error - try next device
		   }
		   catch(NoSuchAlgorithmException e) {
			   // Report whatever has been gathered so far
		   }
		    	
		                   
		   	// Reached normally or after NoSuchAlgorithmException. In the latter case, fields not
		   	// yet read keep their initial values: null labels and WWN, wwn 0, and controllerSlot
		   	// 0, which prints as controller B. MessageFormat prints null arguments as "null".
		   	Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: Closing device " + tmpDevName);
		   	// The handle is closed before formatting; everything below uses only the gathered
		   	// locals.
		   	device.close();

           
		   	    col_str = new Object[6];
        

		        	   	
		   	if(!UTMLUN) { 
		   		device_str = "";
		   		if (cntlrOwned == PREFERRED_PATH) {
		           	device_str += AgentResource.getString("SMDEVICES_OUTPUT_PREFERRED_PATH");
		        } else if (cntlrOwned == ALT_PATH) {
		           	device_str +=  AgentResource.getString("SMDEVICES_OUTPUT_ALT_PATH");
		        }
		        if (controllerSlot == CONTROLLER_A_SLOT) {
		           	device_str += AgentResource.getString("CONTROLLER_A");
		        } else {
		           	device_str += AgentResource.getString("CONTROLLER_B");
		        }

		        switch(volOwned) {
		        case OWNER_UNKNOWN:
		           	device_str += AgentResource.getString("UNAVAILABLE");
		           	break;
		        case CLT_OWNED:
		           	device_str +=  AgentResource.getString("OWNED");
		           	break;
		        case CLT_NOT_OWNED:
		           	device_str += AgentResource.getString("NOT_OWNED");
		           	break;
		        case OPTIMIZED: //ALUA support
		           	device_str += AgentResource.getString("ALUA_OPTIMIZED");
		           	break;
		        case NON_OPTIMIZED://ALUA support
		           	device_str += AgentResource.getString("ALUA_NON_OPTIMIZED");
		           	break;
		        case UNAVAILABLE://ALUA support
		           	device_str += AgentResource.getString("ALUA_UNAVAILABLE");
		           	break;
		        default:
					Trace.println(Trace.TRACE_PRINT_ERROR, "DeviceIdentifier: -- Unknown state for volOwned variable. Something is broken.");
					return false;
		        }
				// temp is created once per call and starts with COMMA_SPACE before the ownership
				// text.
				temp.append(AgentResource.getString("COMMA_SPACE")).append(device_str);
				if (!prefPathResult.isEmpty()) {
					temp.append(AgentResource.getString("COMMA_SPACE")).append(prefPathResult);
				}
				
				if(!failbackResult.isEmpty()) {
					temp.append(AgentResource.getString("COMMA_SPACE")).append(failbackResult);
				}
				col_str[5] = temp.toString();
	 		} else {
	 			col_str[5] = ""; // no controller ownership is reported for the UTM LUN
	        }
	       
	    
        outputFormat = AgentResource.getString("SMDEVICES_OUTPUT");  
    
    	            
	    	// Column 0 is the device name itself here, whereas the UTM path uses getOSNameForLUN.
	    	col_str[0] = tmpDevName;
	    	col_str[1] = arrayLabel;
	    	col_str[2] = volumeName;
	    	col_str[3] = Long.toString(wwn);
	    	col_str[4] = WWN;
	
	    	AgentServer.displayMessage(AgentServer.STDOUT,MessageFormat.format(outputFormat,col_str));
        
        return true;


	}
	  
	  /**
	   * Right shifts the result to determine the numerical value for the field.
	   * For example, byte & 0x0C should return a result between 0x00 and 0x03.
	   */
	  private static int decodeByte( byte[] inputArray, int offset, int mask ){
		  int myMask = mask;
		  // A zero mask has no set bit, so the shift loop below would never end; 0 is returned
		  // first.
		  if( myMask == 0 ){
			  return 0;
		  }
		  int result = inputArray[offset] & mask;
		  // Shifts right until the lowest mask bit reaches bit 0. Example: byte 0xF0 with mask
		  // 0xE0 gives 0xE0 >> 5 = 7, and byte 0x24 with mask 0x30 gives 0x20 >> 4 = 2.
		  while( (myMask & 1) == 0 ){
			  result = (result >> 1);
			  myMask = (myMask >> 1);
		  }
		  // myMask is already shifted here, e.g. 0x07 for an input mask of 0xE0.
		  Trace.println(Trace.TRACE_PRINT_DEBUG, "DeviceIdentifier: decodeByte: offset " + offset + " mask " + myMask + " result is " + result);
		  return result;
	  }


	/**
	 * Performs a SCSI inquiry on the given LUN thru the UTM LUN and copies the response into buffer.
	 */
	public static void getInquiryDataThruUTM(String tmpDevName, byte[] scsiCmd, byte[] buffer, UTMDevice device, int lun) throws IOException {


        // Every inquiry costs two round trips. The token request is written and read back, then
        // the CDB and LUN number are written to that token, and the token is polled until its
        // status arrives. Throws IOException on a nonzero SCSI status or when no UTM status of 0
        // arrives in time.
        int sleepTime = 0;
		byte[] probeBytes = new byte[UTMDevice.UTM_BLOCK_SIZE];
		byte[] probeData = new byte[UTMDevice.UTM_BLOCK_SIZE];
        byte[] senseBuffer = new byte[SENSE_LENGTH];
        Arrays.fill(senseBuffer, (byte)0);
        
		for(int px = 0; px < UTMDevice.UTM_BLOCK_SIZE; ++px)
		{
			probeBytes[px] = (byte)0;
		}
		for(int py = 0; py < UTMDevice.UTM_BLOCK_SIZE; ++py)
		{
			probeData[py] = (byte)0;
		}
		UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, probeBytes, 0);

		UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), probeBytes, UTMDevice.WRITE_HOST_TAG_OFFSET);

		UTMDevice.setAsciiBytes("Get UTM Token Value", probeBytes, UTMDevice.WRITE_COMMAND_DATA_OFFSET);

		// The token request is written to and read back from this fixed value. The reply carries
		// the token used for the inquiry itself.
		int token_value = 0x201;

		// Ask for the token to use for the inquiry
		device.write(token_value, probeBytes, 1);

		try {
			Thread.sleep(10);
		} catch(Exception e) {// Illegal/Interrupt, who cares...
		}
		device.read(token_value, probeData, 1,senseBuffer, SENSE_LENGTH);

		// This token addresses the CDB write and every status read that follows.
		int token = UTMDevice.bytesToInt(probeData, UTMDevice.UTM_TOKEN_VALUE_OFFSET);

		byte[] cmd_st = new byte[UTMDevice.UTM_BLOCK_SIZE];
		byte[] cmd_st1 = new byte[UTMDevice.UTM_BLOCK_SIZE];
		for(int tx = 0; tx < UTMDevice.UTM_BLOCK_SIZE; ++tx)
		{
			cmd_st[tx] = (byte)0;
			cmd_st1[tx] = (byte)0;
		}

		UTMDevice.setAsciiBytes(UTMDevice.UTM_MAGIC_COOKIE, cmd_st, 0);

		UTMDevice.intTo4Bytes(UTMDevice.generateHostTag(), cmd_st, UTMDevice.WRITE_HOST_TAG_OFFSET);

		// Only six CDB bytes are copied, so scsiCmd must hold at least six entries and longer CDBs
		// are cut off.
		cmd_st[UTMDevice.UTM_CDB_WRITE_OFFSET] = scsiCmd[0];
		cmd_st[UTMDevice.UTM_CDB_WRITE_OFFSET + 1] = scsiCmd[1];
		cmd_st[UTMDevice.UTM_CDB_WRITE_OFFSET + 2] = scsiCmd[2];
		cmd_st[UTMDevice.UTM_CDB_WRITE_OFFSET + 3] = scsiCmd[3];
		cmd_st[UTMDevice.UTM_CDB_WRITE_OFFSET + 4] = scsiCmd[4];
		cmd_st[UTMDevice.UTM_CDB_WRITE_OFFSET + 5] = scsiCmd[5];

		// The LUN number in the block picks the target LUN, so one UTM handle can query every LUN
		// of the device.
		UTMDevice.intTo4Bytes(lun, cmd_st, UTMDevice.WRITE_LUN_NUMBER_OFFSET);

		Trace.startGroup(Trace.TRACE_PRINT_DEBUG);
    	Trace.printf(Trace.TRACE_PRINT_DEBUG,
    		"UTMDevice: Issuing the write command to token 0x%x", token);
    	Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "", cmd_st);
    	Trace.endGroup(Trace.TRACE_PRINT_DEBUG);
		device.write(token, cmd_st, 1);

		try {
			Thread.sleep(40);
		} catch(Exception e) {// Illegal/Interrupt, who cares...
		}

		// Poll the token until the UTM status is set or the timeout is reached
		while(true)
		{
			device.read(token, cmd_st1, 1,senseBuffer, SENSE_LENGTH);

              // UTM errors are reported thru UTM Status
    		int scsiStatus = UTMDevice.bytesToInt(cmd_st1, UTMDevice.READ_SCSI_STATUS_OFFSET);
    		// Only a utmStatus of 0 ends the poll with data. Any other value, whether still
    		// pending or failed, is read again until the timeout.
    		int utmStatus = UTMDevice.bytesToInt(cmd_st1, UTMDevice.READ_UTM_STATUS_OFFSET);

    		/*
    		 * Check both scsiStatus and UTMStatus so that no error is hidden.
    		 */
    		if (utmStatus == 0) {
    			// Success
    			if (scsiStatus != 0) {
    				//Failure
    				throw new IOException("DeviceIdentifier scsiStatus and UTMStatus is " + scsiStatus + utmStatus);
    			}
    			Trace.startGroup(Trace.TRACE_PRINT_DEBUG);
	        	Trace.printf(Trace.TRACE_PRINT_DEBUG,
	        		"UTMDevice: Issued the read command to token 0x%x", token);
	        	Trace.printBuffer(Trace.TRACE_PRINT_DEBUG, "", cmd_st1);
	        	Trace.endGroup(Trace.TRACE_PRINT_DEBUG);

	        	// The inquiry data starts at offset 52
	        	for(int j = 0; j < buffer.length; ++j)
	        	{
	        		// buffer.length plus 52 must not exceed UTM_BLOCK_SIZE. For example, a
	        		// 255-byte page needs a block of at least 307 bytes.
	        		buffer[j] = cmd_st1[52 + j];
	        	}
    			return;
    		}

    		// Actually keep trying until timeout occurs
    		if(sleepTime > SLEEPTIMEMAX)
    		{
    			// sleepTime is checked before it grows, so polling reads happen at 0, 100, ...,
    			// 2100 ms of added sleep. That is 22 reads, about 2.1 s after the first 40 ms
    			// wait, before this throws.
    			throw new IOException("DeviceIdentifier scsiStatus and UTMStatus is " + scsiStatus + utmStatus);
    		}
    		sleepTime += SLEEPTIMEINCREMENT;
			try {
				Thread.sleep(SLEEPTIMEINCREMENT);
			} catch(Exception e) {// Illegal/Interrupt, who cares...
			}
    	}

    }

	/*
	 * Helper method to parse input arguments into static member variables.
	 */
	private static void parseArgs(String[] args) {
	    // Flags may start with - or +. -t enables error tracing, -d adds debug tracing and implies
	    // -t, and -c turns on base volume labels. Any other argument is taken as the trace file,
	    // and the last one wins.
	    String traceFile = "";
	    boolean doTrace = false;
	    boolean doDebug = false;
	    int[] components = null;
	    if(null != args){
		for(int i=0; i<args.length; i++) {
			if( args[i].equals("-t") || args[i].equals("+t") ) {
			    doTrace = true;
			}
			else if( args[i].equals("-d") || args[i].equals("+d") ) {
			    doTrace = true;
			    doDebug = true;
			}
			else if( args[i].equals("-c") || args[i].equals("+c") ) {
			    m_ReportBaseVolumeLabel = true;
			}
			else {
			    traceFile = args[i];
			}
		}
		if( doTrace ){
		    if( doDebug ){
			components = new int[2];
			components[1] = Trace.TRACE_PRINT_DEBUG;
		    }
		    else {
			components = new int[1];
		    }
		    // TRACE_PRINT_ERROR is always component 0; debug is added as component 1 only with -d.
		    components[0] = Trace.TRACE_PRINT_ERROR;
		    try {
			m_Trace.enableComponents(components, traceFile);
		    } catch(IOException io) {
			AgentServer.outputAllMessages();
			io.printStackTrace();
			// A trace file that cannot be opened ends the program with status -1 before any device
			// is read.
			System.exit(-1);
		    }
		}
		else if(traceFile != "") {
		    // A trace file name given without -t or -d is not used; only a warning is queued.
		    AgentServer.appendMessage(AgentServer.STDOUT,AgentResource.getString("WARNING_TRACE_NOT_ENABLED"));
		}
	    }
	}
}
