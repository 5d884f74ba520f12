// Stand-in (stubs/): the simulated storage array behind the stand-in libSMagent (stubs/SMagent.c).
package simarray;

import static zaltevo.versioned.agent.UTMDevice.READ_DATA_LENGTH_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.READ_HOST_TAG_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.READ_SCSI_STATUS_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.READ_UTM_STATUS_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.UTM_BLOCK_SIZE;
import static zaltevo.versioned.agent.UTMDevice.UTM_CDB_WRITE_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.UTM_MAX_IO_BLOCKS_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.UTM_SIGNATURE_BLOCK;
import static zaltevo.versioned.agent.UTMDevice.UTM_TOKEN_ACCESS_LBA_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.UTM_TOKEN_VALUE_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.WRITE_COMMAND_DATA_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.WRITE_HEADER_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.WRITE_HOST_TAG_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.WRITE_LENGTH_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.WRITE_LUN_NUMBER_OFFSET;
import static zaltevo.versioned.agent.UTMDevice.bytesToInt;
import static zaltevo.versioned.agent.UTMDevice.intTo4Bytes;
import static zaltevo.versioned.agent.UTMDevice.setAsciiBytes;

import zaltevo.versioned.agent.DeviceIdentifier;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.symbol.Convert;
import zaltevo.versioned.symbol.UnicodeTranslator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a storage array and for the native half of libSMagent.
 * stubs/SMagent.c hands each native method of zaltevo.versioned.agent.UTMDevice
 * to the static method of the same name here. The array, its controllers and
 * volumes and this host's paths to them are read from a data file,
 * stubs/array.properties unless the system property simarray.file names
 * another, again whenever devices are listed or opened. The UTM LUN answers the
 * UTM protocol in 512-byte blocks: its signature block, tokens, and commands
 * written to a token block, either SYMbol calls (answered by
 * SimulatedController) or SCSI commands (INQUIRY and SEND DIAGNOSTIC).
 */
public class SimulatedArray
{
    /** The block that hands out UTM tokens. */
    public static final int TOKEN_LBA = 0x201;

    private static final int MAX_IO_BLOCKS = 256;
    private static final int LUN_STATUS_OFFSET = 89;
    private static final int SIGNATURE_OFFSET = 52;
    private static final String SIGNATURE = "Universal Transport Mechanism LUN";
    private static final String TOKEN_REQUEST = "Get UTM Token Value";
    private static final int SYMBOL_REQUEST = 1;
    private static final int TOKEN_ISSUED = 2;
    private static final int READ_DATA_OFFSET = 52;
    private static final int CHECK_CONDITION = 2;

    // SCSI commands and inquiry page layouts
    private static final int INQUIRY = 0x12;
    private static final int SEND_DIAGNOSTIC = 0x1D;
    private static final int HOST_REGISTRATION_PAGE = 0x35;
    private static final int[] VPD_PAGES = { 0x00, 0xC0, 0xC1, 0xC2, 0xC3, 0xC4, 0xC8, 0xC9, 0xCA };
    private static final int IPTP_OFFSET = 10;
    private static final int SA_WWN_LENGTH_OFFSET = 89;
    private static final int TRANSPORT_ID_OFFSET = 0xAF;
    private static final int LABEL_BYTES = 60;
    private static final int BASE_LABEL_BYTES = 56;

    /** A volume of the array. */
    static class Volume
    {
        String label;
        byte[] wwn;
        String preferred;
        String baseLabel;
    }

    /** A path of this host: through a controller to a LUN. */
    static class Path
    {
        String controller;
        int lun;
    }

    /** The data file. */
    static class Config
    {
        String arrayLabel;
        byte[] arrayWwn;
        String[] hostTypes;
        boolean hostRegistration;
        Map<String, byte[]> controllers = new HashMap<String, byte[]>();
        int utmLun;
        Map<Integer, Volume> volumes = new TreeMap<Integer, Volume>();
        Map<String, Path> devices = new TreeMap<String, Path>();
        String hostType;
        String initiatorPort;
        boolean nativeScsi;

        static Config load() throws IOException
        {
            Properties file = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("simarray.file", "stubs/array.properties")))
            {
                file.load(in);
            }
            Config config = new Config();
            config.arrayLabel = file.getProperty("array.label", "");
            config.arrayWwn = hex(file.getProperty("array.wwn", ""));
            config.hostTypes = file.getProperty("array.hostTypes", "").split(",");
            config.hostRegistration = Boolean.parseBoolean(file.getProperty("array.hostRegistration"));
            config.utmLun = Integer.parseInt(file.getProperty("utm.lun", "31"));
            config.hostType = file.getProperty("host.type", "");
            config.initiatorPort = file.getProperty("host.initiatorPort", "");
            config.nativeScsi = Boolean.parseBoolean(file.getProperty("host.nativeScsi"));
            for (String key : file.stringPropertyNames())
            {
                String[] fields = file.getProperty(key).split(",");
                if (key.startsWith("controller."))
                {
                    config.controllers.put(key.substring(11), hex(fields[0]));
                }
                else if (key.startsWith("volume."))
                {
                    Volume volume = new Volume();
                    volume.label = fields[0];
                    volume.wwn = hex(fields[1]);
                    volume.preferred = fields[2];
                    volume.baseLabel = fields.length > 3 ? fields[3] : "";
                    config.volumes.put(Integer.parseInt(key.substring(7)), volume);
                }
                else if (key.startsWith("device."))
                {
                    Path path = new Path();
                    path.controller = fields[0];
                    path.lun = Integer.parseInt(fields[1]);
                    config.devices.put(key.substring(7), path);
                }
            }
            return config;
        }

        /** The WWN of a LUN of the array (the UTM LUN has the array's), or null. */
        byte[] wwnOf(int lun)
        {
            Volume volume = volumes.get(lun);
            return lun == utmLun ? arrayWwn : volume == null ? null : volume.wwn;
        }
    }

    /** A device opened by the host, with the data file as it stood then. */
    private static class OpenDevice
    {
        Config config;
        Path path;
    }

    /** A command's reply, read from its token block one read after another. */
    private static class Reply
    {
        byte[] bytes;
        int offset = 0;
    }

    /** Thrown by a SCSI command that ends in a check condition. */
    private static class CheckCondition extends Exception
    {
        byte[] sense = new byte[18];

        CheckCondition(int asc)
        {
            super(String.format("Check condition, sense 05/%02x/00", asc));
            sense[0] = 0x70;
            sense[2] = 0x05;      // illegal request
            sense[7] = 10;
            sense[12] = (byte) asc;
        }
    }

    private static final Map<Integer, OpenDevice> m_Open = new HashMap<Integer, OpenDevice>();
    private static int m_NextHandle = 3;
    private static final AtomicInteger m_NextToken = new AtomicInteger(0x1000);
    private static final ThreadLocal<Integer> m_IssuedToken = new ThreadLocal<Integer>();

    // Issued tokens and the replies to the commands written to them, the newest kept
    private static final Map<Integer, Reply> m_Replies = new LinkedHashMap<Integer, Reply>()
    {
        protected boolean removeEldestEntry(Map.Entry<Integer, Reply> eldest)
        {
            return size() > 256;
        }
    };

    public static String[] nativeGetAllUTMDeviceCandidates() throws IOException
    {
        return nativeGetAllDiskDevices();
    }

    public static String[] nativeGetAllDiskDevices() throws IOException
    {
        Config config = Config.load();
        return config.devices.isEmpty() ? null : config.devices.keySet().toArray(new String[0]);
    }

    public static int nativeOpen(String deviceName) throws IOException
    {
        OpenDevice device = new OpenDevice();
        device.config = Config.load();
        device.path = device.config.devices.get(deviceName);
        if (device.path == null)
        {
            throw new IOException("No such device: " + deviceName);
        }
        synchronized (m_Open)
        {
            m_Open.put(m_NextHandle, device);
            return m_NextHandle++;
        }
    }

    public static int nativeOpenx(String deviceName) throws IOException
    {
        return nativeOpen(deviceName);
    }

    public static void nativeClose(int fd)
    {
        synchronized (m_Open)
        {
            m_Open.remove(fd);
        }
    }

    private static OpenDevice opened(int fd) throws IOException
    {
        synchronized (m_Open)
        {
            OpenDevice device = m_Open.get(fd);
            if (device == null)
            {
                throw new IOException("Device handle " + fd + " is not open");
            }
            return device;
        }
    }

    public static void nativeRead(int fd, long offset, byte[] buffer, int len, byte[] sense, int senseSize)
        throws IOException
    {
        OpenDevice device = opened(fd);
        // Every block outside the UTM LUN's signature, token and reply blocks reads as zeros here,
        // whereas a real disk returns the data last written to it.
        Arrays.fill(buffer, (byte) 0);
        if (device.path.lun != device.config.utmLun)
        {
            return;     // a volume's blocks read as data
        }
        if (offset == UTM_SIGNATURE_BLOCK)
        {
            setAsciiBytes(SIGNATURE, buffer, SIGNATURE_OFFSET);
            intTo4Bytes(0, buffer, LUN_STATUS_OFFSET);
            intTo4Bytes(TOKEN_LBA, buffer, UTM_TOKEN_ACCESS_LBA_OFFSET);
            intTo4Bytes(MAX_IO_BLOCKS, buffer, UTM_MAX_IO_BLOCKS_OFFSET);
        }
        else if (offset == TOKEN_LBA && m_IssuedToken.get() != null)
        {
            intTo4Bytes(TOKEN_ISSUED, buffer, READ_UTM_STATUS_OFFSET);
            intTo4Bytes(m_IssuedToken.get(), buffer, UTM_TOKEN_VALUE_OFFSET);
        }
        else
        {
            synchronized (m_Replies)
            {
                Reply reply = m_Replies.get((int) offset);
                if (reply != null && reply.bytes != null && reply.offset < reply.bytes.length)
                {
                    int length = Math.min(Math.min(buffer.length, len * UTM_BLOCK_SIZE), reply.bytes.length - reply.offset);
                    System.arraycopy(reply.bytes, reply.offset, buffer, 0, length);
                    reply.offset += len * UTM_BLOCK_SIZE;
                }
            }
        }
    }

    public static void nativeWrite(int fd, long offset, byte[] buffer, int len) throws IOException
    {
        OpenDevice device = opened(fd);
        if (device.path.lun != device.config.utmLun)
        {
            return;     // data written to a volume is not kept
        }
        if (offset == TOKEN_LBA && new String(buffer, WRITE_COMMAND_DATA_OFFSET, TOKEN_REQUEST.length(),
                                              StandardCharsets.US_ASCII).equals(TOKEN_REQUEST))
        {
            int token = m_NextToken.incrementAndGet();
            m_IssuedToken.set(token);
            synchronized (m_Replies)
            {
                m_Replies.put(token, new Reply());
            }
            return;
        }
        synchronized (m_Replies)
        {
            if (!m_Replies.containsKey((int) offset))
            {
                return;     // not a token block: data
            }
        }

        // A command written to its token block
        Reply reply = new Reply();
        int hostTag = bytesToInt(buffer, WRITE_HOST_TAG_OFFSET);
        if (bytesToInt(buffer, WRITE_HEADER_OFFSET) == SYMBOL_REQUEST)
        {
            int length = ((buffer[WRITE_LENGTH_OFFSET] & 0xff) << 8) | (buffer[WRITE_LENGTH_OFFSET + 1] & 0xff);
            try
            {
                byte[] call = Arrays.copyOfRange(buffer, WRITE_COMMAND_DATA_OFFSET, WRITE_COMMAND_DATA_OFFSET + length);
                reply.bytes = response(hostTag, 0, SimulatedController.call(device.config, device.path.controller, call));
            }
            catch (RPCError e)
            {
                throw new IOException(e.getMessage());
            }
        }
        else
        {
            int lun = bytesToInt(buffer, WRITE_LUN_NUMBER_OFFSET);
            byte[] cdb = Arrays.copyOfRange(buffer, UTM_CDB_WRITE_OFFSET, WRITE_COMMAND_DATA_OFFSET);
            byte[] parameters = Arrays.copyOfRange(buffer, WRITE_COMMAND_DATA_OFFSET, buffer.length);
            try
            {
                reply.bytes = response(hostTag, 0, scsi(device.config, device.path.controller, lun, cdb, parameters));
            }
            catch (CheckCondition check)
            {
                reply.bytes = response(hostTag, CHECK_CONDITION, check.sense);
            }
        }
        synchronized (m_Replies)
        {
            m_Replies.put((int) offset, reply);
        }
    }

    /** A completed command's reply: host tag, UTM status 0, SCSI status, data length and data. */
    private static byte[] response(int hostTag, int scsiStatus, byte[] data)
    {
        byte[] bytes = new byte[Math.max(UTM_BLOCK_SIZE, READ_DATA_OFFSET + data.length)];
        intTo4Bytes(hostTag, bytes, READ_HOST_TAG_OFFSET);
        intTo4Bytes(0, bytes, READ_UTM_STATUS_OFFSET);
        intTo4Bytes(scsiStatus, bytes, READ_SCSI_STATUS_OFFSET);
        intTo4Bytes(data.length, bytes, READ_DATA_LENGTH_OFFSET);
        System.arraycopy(data, 0, bytes, READ_DATA_OFFSET, data.length);
        return bytes;
    }

    public static void nativeDoSCSIInquiry(int fd, String deviceName, byte[] sendBuffer, byte[] recvBuffer, int timeout)
        throws IOException, NoSuchAlgorithmException
    {
        nativeCommand(fd, sendBuffer, null, recvBuffer, null);
    }

    public static void nativeDoSendDiag(int fd, byte[] sendBuffer, byte[] recvBuffer, int dataDir, byte[] dataBuffer,
                                        int timeout)
        throws IOException, NoSuchAlgorithmException
    {
        // The agent passes the parameter list as recvBuffer and gets the sense data in dataBuffer
        nativeCommand(fd, sendBuffer, recvBuffer, null, dataBuffer);
    }

    public static void nativeDoRecvDiag(int fd, byte[] sendBuffer, byte[] recvBuffer, int timeout)
        throws IOException, NoSuchAlgorithmException
    {
        nativeCommand(fd, sendBuffer, null, recvBuffer, null);
    }

    private static void nativeCommand(int fd, byte[] cdb, byte[] parameters, byte[] dataIn, byte[] sense)
        throws IOException, NoSuchAlgorithmException
    {
        OpenDevice device = opened(fd);
        if (!device.config.nativeScsi)
        {
            throw new NoSuchAlgorithmException("Native SCSI commands are not offered on this host");
        }
        try
        {
            byte[] data = scsi(device.config, device.path.controller, device.path.lun, cdb, parameters);
            if (dataIn != null)
            {
                System.arraycopy(data, 0, dataIn, 0, Math.min(data.length, dataIn.length));
            }
        }
        catch (CheckCondition check)
        {
            if (sense != null)
            {
                System.arraycopy(check.sense, 0, sense, 0, Math.min(check.sense.length, sense.length));
            }
            throw new IOException(check.getMessage());
        }
    }

    /**
     * Runs a SCSI command on a LUN of the array, reached through controller.
     */
    private static byte[] scsi(Config config, String controller, int lun, byte[] cdb, byte[] parameters)
        throws CheckCondition
    {
        Volume volume = config.volumes.get(lun);
        boolean utm = lun == config.utmLun;
        if (volume == null && !utm)
        {
            // Any command to an unknown LUN, INQUIRY included, ends here in a check condition.
            // SCSI instead answers INQUIRY for such a LUN with data whose peripheral qualifier is
            // 011b.
            throw new CheckCondition(0x25);     // logical unit not supported
        }
        switch (cdb[0] & 0xff)
        {
            case INQUIRY:
                // When the EVPD bit is clear, the page code in cdb[2] is ignored and standard data
                // is returned. SCSI instead rejects a nonzero page code without EVPD with a check
                // condition, invalid field in CDB.
                byte[] data = (cdb[1] & 1) == 0 ? standardInquiry(utm) : vpdPage(config, controller, lun, cdb[2] & 0xff);
                return Arrays.copyOf(data, Math.min(data.length, ((cdb[3] & 0xff) << 8) | (cdb[4] & 0xff)));
            case SEND_DIAGNOSTIC:
                return sendDiagnostic(config, controller, parameters);
            default:
                throw new CheckCondition(0x20);     // invalid command operation code
        }
    }

    private static byte[] standardInquiry(boolean utm)
    {
        byte[] data = new byte[36];
        data[2] = 5;
        data[3] = 2;
        data[4] = (byte) (data.length - 5);
        setAsciiBytes("ZALTEVO ", data, 8);
        setAsciiBytes(utm ? "Universal Xport " : "Storage Volume  ", data, DeviceIdentifier.PRODUCTID_OFFSET);
        setAsciiBytes("0001", data, 32);
        return data;
    }

    private static byte[] page(int code, int length)
    {
        byte[] page = new byte[length];
        page[1] = (byte) code;
        page[2] = (byte) ((length - 4) >> 8);
        page[3] = (byte) (length - 4);
        return page;
    }

    private static byte[] vpdPage(Config config, String controller, int lun, int code) throws CheckCondition
    {
        Volume volume = config.volumes.get(lun);
        byte[] page;
        switch (code)
        {
            case 0x00:
                page = page(code, 4 + VPD_PAGES.length);
                for (int i = 0; i < VPD_PAGES.length; i++)
                {
                    page[4 + i] = (byte) VPD_PAGES[i];
                }
                return page;
            case 0xC0:
            case 0xC1:
            case 0xC2:
                page = page(code, 8);
                setAsciiBytes(new String[] { "hwr4", "fwr4", "swr4" }[code - 0xC0], page, DeviceIdentifier.STAMP_OFFSET);
                return page;
            case 0xC3:
                page = page(code, 12);
                page[11] = (byte) (0x80 | config.utmLun);     // UTM enabled, its LUN
                return page;
            case 0xC4:
                page = page(code, 32);
                page[DeviceIdentifier.SLOT_ID_OFFSET] = (byte) (controller.equals("A") ? '1' : '2');
                return page;
            case 0xC8:
                return extendedDeviceId(config, lun);
            case 0xC9:
                page = page(code, 16);
                setAsciiBytes(DeviceIdentifier.VACCSTAMP, page, DeviceIdentifier.STAMP_OFFSET);
                if (volume != null)
                {
                    boolean preferred = volume.preferred.equals(controller);
                    page[DeviceIdentifier.VOLOWNED_OFFSET] = (byte) (preferred ? 1 : 0);
                    page[DeviceIdentifier.VOLPREFPATHPRIORITY_OFFSET] = (byte) (preferred ? 1 : 2);
                }
                return page;
            case 0xCA:
                page = page(code, 4 + DeviceIdentifier.RVS_PAGE_FIXED_LENGTH);
                if (volume != null)
                {
                    putLabel(page, DeviceIdentifier.BASE_VOLUME_LABEL_LENGTH_OFFSET, volume.baseLabel, BASE_LABEL_BYTES);
                }
                return page;
            default:
                throw new CheckCondition(0x24);     // invalid field in CDB
        }
    }

    /** Page 0xC8: the LUN's and the array's WWNs and labels, the LUN, and this host's initiator port. */
    private static byte[] extendedDeviceId(Config config, int lun)
    {
        byte[] transportId = transportId(config.initiatorPort);
        byte[] page = page(0xC8, TRANSPORT_ID_OFFSET + transportId.length);
        Volume volume = config.volumes.get(lun);
        byte[] wwn = config.wwnOf(lun);
        page[IPTP_OFFSET] = 1;
        page[DeviceIdentifier.VOLUNIQUEIDLENGTH_OFFSET] = (byte) wwn.length;
        System.arraycopy(wwn, 0, page, DeviceIdentifier.VOLUNIQUEID_OFFSET, wwn.length);
        putLabel(page, DeviceIdentifier.VOLUSRLABELLENGTH_OFFSET, volume == null ? "" : volume.label, LABEL_BYTES);
        page[SA_WWN_LENGTH_OFFSET] = (byte) config.arrayWwn.length;
        System.arraycopy(config.arrayWwn, 0, page, SA_WWN_LENGTH_OFFSET + 1, config.arrayWwn.length);
        putLabel(page, DeviceIdentifier.SAUSRLABELLENGTH_OFFSET, config.arrayLabel, LABEL_BYTES);
        intTo4Bytes(lun, page, DeviceIdentifier.LUN_OFFSET + 4);
        System.arraycopy(transportId, 0, page, TRANSPORT_ID_OFFSET, transportId.length);
        return page;
    }

    /** A label's length byte at offset and its UTF-16BE bytes after it. */
    private static void putLabel(byte[] page, int offset, String label, int maxBytes)
    {
        byte[] bytes = UnicodeTranslator.getBytes(label);
        int length = Math.min(bytes.length, maxBytes);
        page[offset] = (byte) length;
        System.arraycopy(bytes, 0, page, offset + 1, length);
    }

    /** The SCSI transport id of an initiator port given as fc|sas,<hex name> or iscsi,<name>,i,0x<session id>. */
    private static byte[] transportId(String port)
    {
        String[] fields = port.split(",", 2);
        byte[] id;
        switch (fields[0])
        {
            case "fc":
                id = new byte[24];
                System.arraycopy(hex(fields[1]), 0, id, 8, 8);
                return id;
            case "sas":
                id = new byte[24];
                id[0] = 0x06;
                System.arraycopy(hex(fields[1]), 0, id, 4, 8);
                return id;
            case "iscsi":
                byte[] name = fields[1].getBytes(StandardCharsets.US_ASCII);
                id = new byte[4 + name.length];
                id[0] = 0x45;
                id[2] = (byte) (name.length >> 8);
                id[3] = (byte) name.length;
                System.arraycopy(name, 0, id, 4, name.length);
                return id;
            default:
                return new byte[24];
        }
    }

    /**
     * SEND DIAGNOSTIC: the host registration page 0x35 where the array takes it;
     * a registration is printed on standard error.
     */
    private static byte[] sendDiagnostic(Config config, String controller, byte[] parameters) throws CheckCondition
    {
        if (!config.hostRegistration || (parameters[0] & 0xff) != HOST_REGISTRATION_PAGE)
        {
            throw new CheckCondition(0x26);     // invalid field in parameter list
        }
        if (((parameters[2] & 0xff) << 8 | (parameters[3] & 0xff)) > 0)
        {
            System.err.println("SimulatedArray " + config.arrayLabel + ": host registered by SEND DIAGNOSTIC page 0x35"
                               + " through controller " + controller + ": host " + ascii(parameters, 16)
                               + ", agent version " + ascii(parameters, 56) + ", host type " + ascii(parameters, 96));
            System.err.flush();
        }
        return new byte[0];
    }

    /** The NUL-terminated ASCII text of a 32-byte field of the registration page. */
    private static String ascii(byte[] bytes, int offset)
    {
        int end = offset;
        while (end < offset + 32 && bytes[end] != 0)
        {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /**
     * The host's device for the LUN with that WWN on the same controller path as device, or "".
     */
    public static String nativeGetOSNameForLUN(int lun, String deviceName, String wwn)
    {
        Config config = loadConfig();
        Path from = config.devices.get(deviceName);
        for (Map.Entry<String, Path> device : config.devices.entrySet())
        {
            byte[] deviceWwn = config.wwnOf(device.getValue().lun);
            if (from != null && device.getValue().controller.equals(from.controller)
                && deviceWwn != null && Convert.toHexNoSpaces(deviceWwn).equalsIgnoreCase(wwn))
            {
                return device.getKey();
            }
        }
        return "";
    }

    public static String nativeGetHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static String nativeGetHostType() throws NoSuchAlgorithmException
    {
        String hostType = loadConfig().hostType;
        if (hostType.isEmpty())
        {
            throw new NoSuchAlgorithmException("The host type is not implemented on this host");
        }
        return hostType;
    }

    private static Config loadConfig()
    {
        try
        {
            return Config.load();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] hex(String text)
    {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
