// Stand-in (stubs/): the SYMbol service of the simulated storage array's controllers.
package simarray;

import zaltevo.versioned.jrpc.RPCAcceptedStatus;
import zaltevo.versioned.jrpc.RPCError;
import zaltevo.versioned.jrpc.RPCMsg;
import zaltevo.versioned.jrpc.RPCMsgConstants;
import zaltevo.versioned.jrpc.XDRInputStream;
import zaltevo.versioned.jrpc.XDRMessageIOV;
import zaltevo.versioned.jrpc.XDROutputStream;
import zaltevo.versioned.jrpc.XDRType;
import zaltevo.versioned.symbol.AccessibleController;
import zaltevo.versioned.symbol.Convert;
import zaltevo.versioned.symbol.ControllerRef;
import zaltevo.versioned.symbol.DiscoveryResponse;
import zaltevo.versioned.symbol.HostSpecificValues;
import zaltevo.versioned.symbol.IOInterfaceType;
import zaltevo.versioned.symbol.ObjectBundle;
import zaltevo.versioned.symbol.PendingHost;
import zaltevo.versioned.symbol.ReturnCode;
import zaltevo.versioned.symbol.SAData;
import zaltevo.versioned.symbol.SAIdentifier;
import zaltevo.versioned.symbol.SCSIInitiatorPortId;
import zaltevo.versioned.symbol.StorageArray;
import zaltevo.versioned.symbol.SYMbolAPIConstants;
import zaltevo.versioned.symbol.UnicodeTranslator;
import zaltevo.versioned.symbol.UserAssignedLabel;

/**
 * Stand-in for the SYMbol service of the simulated array's controllers: answers
 * the SYMbol RPC calls that reach a controller through its UTM LUN, with the
 * project's own jrpc and symbol types and the data of SimulatedArray's file.
 */
class SimulatedController implements SYMbolAPIConstants
{
    /**
     * Answers one call message that reached controller ("A" or "B"); returns the reply message.
     */
    static byte[] call(SimulatedArray.Config config, String controller, byte[] callBytes) throws RPCError
    {
        XDRMessageIOV callIOV = new XDRMessageIOV();
        callIOV.addFullBuffer(callBytes);
        XDRInputStream inStream = new XDRInputStream(callIOV);
        RPCMsg call = new RPCMsg();
        call.xdrDecode(inStream);

        RPCMsg reply = new RPCMsg();
        reply.setXid(call.getXid());
        reply.getBody().getMsgType().setValue(RPCMsgConstants.REPLY);
        XDRType result = null;
        switch (call.getBody().getCallMsg().getProcedure())
        {
            case DISCOVER_CONTROLLERS:
                AccessibleController accessible = new AccessibleController();
                accessible.setThisController(controllerRef(config, controller));
                accessible.setSaId(saId(config));
                DiscoveryResponse discovery = new DiscoveryResponse();
                discovery.setControllers(new AccessibleController[] { accessible });
                result = discovery;
                break;
            case GET_OBJECT_BUNDLE:
                HostSpecificValues[] values = new HostSpecificValues[config.hostTypes.length];
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = new HostSpecificValues();
                    values[i].setHostType(label(config.hostTypes[i]));
                }
                ObjectBundle bundle = new ObjectBundle();
                bundle.getSa().setHostSpecificVals(values);
                result = bundle;
                break;
            case GET_SA_DATA:
                SAData saData = new SAData();
                saData.setSaId(saId(config));
                result = saData;
                break;
            case ADD_PENDING_HOST:
                PendingHost host = new PendingHost();
                host.xdrDecode(inStream);
                StringBuilder ports = new StringBuilder();
                for (SCSIInitiatorPortId port : host.getHostPortId())
                {
                    ports.append(' ').append(portText(port));
                }
                System.err.println("SimulatedArray " + config.arrayLabel + ": pending host added through controller "
                                   + controller + ": label " + UnicodeTranslator.getString(host.getHostLabel().getValue())
                                   + ", host type " + host.getHostType() + ", ports" + ports);
                System.err.flush();
                result = new ReturnCode(ReturnCode.RETCODE_OK);
                break;
            default:
                reply.getBody().getReplyMsg().getAcceptedReply().getBody().getStatus()
                     .setValue(RPCAcceptedStatus.PROC_UNAVAIL);
                break;
        }

        XDROutputStream outStream = new XDROutputStream();
        reply.xdrEncode(outStream);
        if (result != null)
        {
            result.xdrEncode(outStream);
        }
        return outStream.getMessage().getBytes();
    }

    private static ControllerRef controllerRef(SimulatedArray.Config config, String controller)
    {
        ControllerRef ref = new ControllerRef();
        ref.setRefToken(config.controllers.get(controller));
        return ref;
    }

    private static SAIdentifier saId(SimulatedArray.Config config)
    {
        SAIdentifier saId = new SAIdentifier();
        saId.setWorldWideName(config.arrayWwn);
        return saId;
    }

    private static UserAssignedLabel label(String text)
    {
        UserAssignedLabel label = new UserAssignedLabel();
        label.setValue(UnicodeTranslator.getBytes(text));
        return label;
    }

    private static String portText(SCSIInitiatorPortId port)
    {
        switch (port.getIoInterfaceType().getValue())
        {
            case IOInterfaceType.IO_IF_FC:
                return "fc:" + Convert.toHexNoSpaces(port.getPortName());
            case IOInterfaceType.IO_IF_SAS:
                return "sas:" + Convert.toHexNoSpaces(port.getSasPortName().getValue());
            case IOInterfaceType.IO_IF_ISCSI:
                return "iscsi:" + new String(port.getIscsiPortName().getInitiatorNodeName().getValue())
                       + ",session " + Convert.toHexNoSpaces(port.getIscsiPortName().getInitiatorSessionId().getValue());
            default:
                return "type " + port.getIoInterfaceType().getValue();
        }
    }
}
