/*
 * Periodically registers this host's topology with storage arrays reached through UTM devices. run
 * registers the agent for device notifications, then loops forever: it probes each device in the
 * shared map and either registers the host directly through a Send Diagnostic command or records
 * that device's array WWN, initiator port id and chosen host in three static tables.
 * createSCSIInitiatorPortIdListPerArray then groups the recorded devices by WWN, builds one
 * PendingHost per array and hands it to registerTopology with a primary and an alternate path.
 * deviceChange edits the map under the same lock and delivers topology at once for added devices.
 */
package zaltevo.versioned.agent;

import zaltevo.trace.Trace;
import zaltevo.versioned.symbol.Convert;
import zaltevo.versioned.symbol.IOInterfaceType;
import zaltevo.versioned.symbol.PendingHost;
import zaltevo.versioned.symbol.SCSIInitiatorPortId;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The tables and the delivered flag are static, so every instance in the process shares them and
 * each pass of run replaces them.
 */
public class HostContextAgent implements Runnable, UTMDeviceListener
{
    //Variables for primary path
    private UTMDeviceDescriptor m_PrimaryDeviceDescriptor;
    /**
     * Set for each array before generateUniqueTopologyPerArray runs, because createAlternatePath
     * compares every candidate's port against it.
     */
    private SCSIInitiatorPortId m_PrimarySCSIInitiatorPortId;
    //Variables for alternate path
    private UTMDeviceDescriptor m_AlternateDeviceDescriptor;
    private int m_HCASleepInterval;
    /**
     * Kept only for the sleep messages in the trace.
     */
    private int m_HCASleepInMinutes;
    /**
     * Host chosen from an array's possible host types; run rewrites it for each probed device, and
     * the grouping step reloads it from m_Hosts for the primary device before the pending host
     * reads its name and type.
     */
    private HCAHost m_Host;
    /**
     * Interface type of the most recently read port id; generateUniqueTopologyPerArray sets it
     * from the primary port, and createAlternatePath and the port comparisons branch on it.
     */
    private int     m_IOInterfaceType;

    //Hash table of UTM devices in the System
    Hashtable<String, UTMDeviceDescriptor> m_UTMDeviceDescriptorMap = null;
    //Hash table of WWN against UTM Device Descriptor
    private static Hashtable m_StorageArrays;
    //Hash table of SCSIInitiatorPortIds against UTM Device Descriptor
    private static Hashtable m_SCSIInitiatorPortIds;
    //Hash table of HCAHosts (host type chosen for the array) against UTM Device Descriptor
    private static Hashtable m_Hosts;

    /**
     * Becomes true after the first full pass, after which run no longer registers through Send
     * Diagnostic; deliverImmediateHostTopology does not check it.
     */
    private static boolean   m_HostTopologyAlreadyDelivered = false;

    public HostContextAgent( Hashtable<String, UTMDeviceDescriptor> UTMDeviceDescriptorMap, int hcaSleepInMinutes )
    {
        m_HCASleepInMinutes = hcaSleepInMinutes;
        // Milliseconds between passes, for example 5 minutes gives 5 * 60 * 1000 = 300000.
        m_HCASleepInterval = hcaSleepInMinutes * 60 * 1000;
        // The caller's map is copied, so deviceChange edits only this agent's table, which also
        // serves as the lock object for all map access.
        m_UTMDeviceDescriptorMap = new Hashtable<String, UTMDeviceDescriptor>(UTMDeviceDescriptorMap);
        Trace.println(57 , "In HostContextAgent constructor");
    }

    /**
     * Leaves the loop only through the return for NoSuchAlgorithmException or through an exception
     * thrown out of it; each normal pass ends with a sleep, dispose and setting the delivered
     * flag.
     */
    public void run()
    {
        boolean deviceIterationSuccess = true;
        SCSIInitiatorPortId scsiInitiatorPortId = new SCSIInitiatorPortId();

        // Registered before the first pass so devices added later reach deviceChange; it is
        // unregistered only when the implementation check reports no support.
        AgentServer.registerUTMDeviceNotificationListener(this);

    while (true)
    {
        // Fresh tables each pass, since dispose nulled two of them at the end of the previous pass
        // and grouping leaves consumed entries removed.
        m_StorageArrays = new Hashtable();
        m_SCSIInitiatorPortIds = new Hashtable();
        m_Hosts = new Hashtable();

        //Only get the OS specific info if it exists
        try
        {
        // Only its exceptions matter here: NoSuchAlgorithmException stops the agent for good, and
        // any other exception waits one interval and retries the check.
        UTMDevice.isImplementationDefined();
        }
        catch (NoSuchAlgorithmException nsa)
        {
        Trace.println(57, "Host Context Agent is not implemented for this SMagent installation");
        Trace.println(57, AgentResource.getString("HCA_HALT_MESSAGE"));

        // Once unregistered, added devices no longer trigger immediate deliveries either.
        AgentServer.unRegisterUTMDeviceNotificationListener(this);
        System.err.println(AgentResource.getString("HCA_HALT_MESSAGE"));
        System.err.flush();

        //Get out if not supported
        return;
        }
        catch (Exception e)
        {
            if(Trace.isTracing(57))
            {
                Trace.println(57, "Host Context Agent had an Exception when getting OS specific information");
                Trace.printStackTrace(57, e);
                Trace.println( 57 , "Host Context Agent is sleeping for " + m_HCASleepInMinutes +
                               " minute(s)");
                Trace.println(57, " ");
                Trace.println(57, " ");
                Trace.println(57, " ");
            }
            //sleep and retry
            try
            {
                // continue restarts the pass, so the tables are recreated and the check repeats
                // before any device is touched.
                Thread.sleep(m_HCASleepInterval);
                continue; //retry
            }
            catch( java.lang.InterruptedException ie)
            {
                Trace.println( 57, "Host Context Agent sleep was interrupted");
                Trace.printStackTrace(57, e);
                continue; //retry
            }
        }

        // Startup registration through each discovered UTM device
        synchronized(m_UTMDeviceDescriptorMap)
             {
               // The map lock is held for the whole probe, so deviceChange, which also runs
               // deliverImmediateHostTopology under this lock, waits until every device has been
               // visited.
               for(Map.Entry<String, UTMDeviceDescriptor> curDevEntry: m_UTMDeviceDescriptorMap.entrySet())
               {
                   int returnValue = 0;
                   HCAArray storageArray = new HCAArray(curDevEntry.getValue());
                   try {
                      // A result of 1 selects direct Send Diagnostic registration; any other
                      // value, including the 2 substituted on IOException, falls through to
                      // collecting the device's WWN and port id.
                      returnValue = storageArray.isSendDiagHostRegCmdExists();
                       }
                   catch (IOException ioe) {
                                             if (Trace.isTracing(57))
                                             {
                                               Trace.println(57, "Host Context Agent had an Exception. Aborting the Host Context Agent");
                                               Trace.printStackTrace(57, ioe);
                                               Trace.println(57, " ");
                                               Trace.println(57, " ");
                                               Trace.println(57, " ");
                                             }
                                               returnValue = 2;
                                           }
                  if (1 == returnValue)
                  {
                  //PERFORM SEND DIAGNOSTIC HOST REGISTRATION CALL
                    int perRetVal;
                    // Only the first pass registers through Send Diagnostic; later passes close
                    // these devices and skip them, so they never enter the tables.
                    if (true == m_HostTopologyAlreadyDelivered)
                        {
                            Trace.println(57, "The HostTopolgoy Registration was already performed. Hence continue with the next device.");
                            storageArray.closeUTMDevice();
                        }
                    else
                        {
                         try
                           {
                             Set hostTypeList = storageArray.getStorageArrayPossibleHostTypes();
                             m_Host = new HCAHost(hostTypeList);
                             // Any failure below closes the device and sets 2 so the traced return
                             // code shows the failure; the loop moves on whatever the result.
                             perRetVal = storageArray.registerTopologyThruSendDiagHRC(m_Host);
                           }
                         catch (IOException ioe)
                           {
                             if (Trace.isTracing(57)) {
                                                                 Trace.println(57, "Host Context Agent had an IOException while registering topology through Send Diag HRC");
                                                                 Trace.printStackTrace(57, ioe);
                                                                 Trace.println(57, " ");
                                                                 Trace.println(57, " ");
                                                                 Trace.println(57, " ");
                                                                }
                            storageArray.closeUTMDevice();
                            perRetVal = 2;
                          }
                         catch ( HCAArray.SAHostTypesException hcasaht)
                           {
                            Trace.println(57, "Host Context Agent could not gather SA host types");
                            Trace.println(57, hcasaht.getMessage());
                            Trace.printStackTrace(57, hcasaht);
                            Trace.println(57, " ");
                            storageArray.closeUTMDevice();
                            perRetVal = 2;
                           }
                         catch ( UTMDevice.HCANoMatchingHostTypeException hcanoht)
                           {
                            Trace.println(57, "HCA could could not find matching host type");
                            Trace.println(57, hcanoht.getMessage());
                            storageArray.closeUTMDevice();
                            perRetVal = 2;
                           }
                         catch (NoSuchAlgorithmException nsa)
                           {
                            Trace.println(57, "HCA is not implemented for this installation");
                            storageArray.closeUTMDevice();
                            perRetVal = 2;
                           }
                       if (Trace.isTracing(57))
                          {
                           Trace.println(57, "The return code from registerTopologyThruSendDiagHRC is " + perRetVal);
                           Trace.println(57, " ");
                           Trace.println(57, " ");
                           Trace.println(57, " ");
                          }
                         }
                    // Send Diagnostic devices never reach the table-building code below, whatever
                    // the outcome.
                    continue;
                   }

              try
                 {
                   // Resolved before the port id so each recorded device carries its own host; a
                   // failure drops only this device.
                   m_Host = new HCAHost(storageArray.getStorageArrayPossibleHostTypes());
                 }
              catch (HCAArray.SAHostTypesException | UTMDevice.HCANoMatchingHostTypeException | NoSuchAlgorithmException e)
                 {
                   Trace.println(57, "Host Context Agent could not get the host for addPendingHost: " + e.getMessage());
                   storageArray.closeUTMDevice();
                   continue;
                 }

              // A null port id leaves the device out of all three tables, so it takes no part in
              // grouping.
              scsiInitiatorPortId = storageArray.getSCSIInitiatorPortIdFromArray();
              if(scsiInitiatorPortId == null)
                 {
                   if(Trace.isTracing(57))Trace.println(57,
                                                                     "scsiInitiatorPortId is null - continue");
                   continue;
                 }
              else //add to list
                  {
                    // Used here only for trace formatting, since generateUniqueTopologyPerArray
                    // sets it again from the primary port.
                    m_IOInterfaceType = scsiInitiatorPortId.getIoInterfaceType().getValue();
                    // All three tables are keyed by the descriptor taken from the map, which the
                    // grouping step looks up again by walking the same map; Hashtable rejects null
                    // values, so the WWN string and host must be non-null.
                    m_StorageArrays.put(curDevEntry.getValue(), storageArray.getStorageArrayWWNString());
                    m_SCSIInitiatorPortIds.put(curDevEntry.getValue(), scsiInitiatorPortId);
                    m_Hosts.put(curDevEntry.getValue(), m_Host);

                    if(Trace.isTracing(57))
                      {
                       // SAS ports are traced as the hex SAS port name, iSCSI ports as the
                       // initiator node name text, and any other type as the hex port name.
                       if(m_IOInterfaceType == IOInterfaceType.IO_IF_SAS)
                        {
                          Trace.println(57, "Discovered HCA system dependent SCSIInitiatorPortId is " + Convert.toHexNoSpaces(scsiInitiatorPortId.getSasPortName().getValue()));
                        }
                       else if(m_IOInterfaceType == IOInterfaceType.IO_IF_ISCSI)
                        {
                          Trace.println(57, "Discovered HCA system dependent SCSIInitiatorPortId is " + new String(scsiInitiatorPortId.getIscsiPortName().getInitiatorNodeName().getValue()));
                        }
                       else
                        {
                         Trace.println( 57, "Discovered HCA system dependent SCSIInitiatorPortId is " + Convert.toHexNoSpaces(scsiInitiatorPortId.getPortName()));
                        }

                        Trace.println( 57, "The Storage Array WWN through device " + curDevEntry.getValue().getUTMDeviceName() + " is " + m_StorageArrays.get(curDevEntry.getValue()).toString());
                        Trace.println(57, " ");
                      }
                  }

               }

           }//synchronized

            //Create SCSIInitiatorPortIds list per storage array
           ////- compare SCSIInitiatorPorIds against each other in array per storagearray
            if(!m_StorageArrays.isEmpty() && !m_SCSIInitiatorPortIds.isEmpty())
              {
                //create initiator port id array per each storage array and deliver it.
                synchronized(m_UTMDeviceDescriptorMap)
                {
                // Both tables must hold entries; the lock is taken again because the map is
                // walked, and devices added between the two locked sections have no table entries
                // and are skipped.
                createSCSIInitiatorPortIdListPerArray();
                }
              }

        try
        {
            if( Trace.isTracing(57))Trace.println(57, "Host Context Agent is sleeping for " + m_HCASleepInMinutes + " minute(s)");
            // An interrupted sleep is only traced; the pass still ends with dispose and the next
            // one starts at once.
            Thread.sleep(m_HCASleepInterval);
        }
        catch( java.lang.InterruptedException ie)
        {
            Trace.println( 57, "Host Context Agent sleep was interrupted");
        }

      //clean up all things for the next pass
      dispose();
      // From here on, the Send Diagnostic branch in run always takes its skip path.
      m_HostTopologyAlreadyDelivered = true;
    }
    }//run

    /**
     * Makes the first device still holding a WWN and port id for an array its primary path, lets
     * generateUniqueTopologyPerArray gather and remove every other device on that WWN, and
     * registers the result. Because those entries are removed, each WWN is registered once, and
     * the map's iteration order decides which device is primary. Example: d1 and d2 see array A
     * and d3 sees B; reaching d1 registers A with d2 as alternate, d2 is then skipped, and d3
     * registers B alone.
     */
    private void createSCSIInitiatorPortIdListPerArray()
    {
      PendingHost    pendHost;
      String         wwnString;
      SCSIInitiatorPortId    scsid;
      int            arrayCount = 0;
      SCSIInitiatorPortId tempSCSIPortId = new SCSIInitiatorPortId();
      int            registerTopoRet;

       // Called only while run holds the map lock, so deviceChange cannot change the map during
       // this walk.
       for(Map.Entry<String, UTMDeviceDescriptor> curDevEntry: m_UTMDeviceDescriptorMap.entrySet())
       {
         wwnString = (String)m_StorageArrays.get(curDevEntry.getValue());
         scsid = (SCSIInitiatorPortId)m_SCSIInitiatorPortIds.get(curDevEntry.getValue());

         // Null means the device was never recorded or was already consumed by an earlier array's
         // grouping.
         if(wwnString !=null && scsid !=null)
           {
              //add UTM device descriptor to primary
              m_PrimaryDeviceDescriptor = curDevEntry.getValue();
              m_PrimarySCSIInitiatorPortId = scsid;

              if(Trace.isTracing(57))Trace.println(57, "The primary path to storageArray " +
                                                                                     wwnString + " is " +
                                                                                     m_PrimaryDeviceDescriptor.getUTMDeviceName());

              //now delete from table so we dont re-parse the information and run it for every storage array
              m_StorageArrays.remove(curDevEntry.getValue());
              // Removed before grouping so the primary is not found again as its own alternate or
              // candidate.
              m_SCSIInitiatorPortIds.remove(curDevEntry.getValue());

              //generate unique list for given storagarray wwn
              m_Host = (HCAHost)m_Hosts.get(curDevEntry.getValue());
              // m_Host was reloaded from m_Hosts just above because run left it holding the last
              // probed device's host; the pending host takes its label and type from it.
              pendHost = generateUniqueTopologyPerArray(wwnString, scsid);

              //register topology with the controller
              registerTopoRet = registerTopology(pendHost);

              if(Trace.isTracing(57))
              {
                Trace.println(57, "The return code from registerTopology is " + registerTopoRet);
                Trace.println(57, " ");
                Trace.println(57, " ");
                Trace.println(57, " ");
              }
           }
       }
    }

    /**
     * Builds the PendingHost for one array. A port list starts with the primary's port id; for
     * every remaining device on the same WWN it updates the alternate path, appends the device's
     * port id unless an equal one is already listed, and removes the device's entries. Ports
     * compare as hex strings of the field that matches the primary's interface type. Example:
     * primary port P1, d2 with P2 and d3 with P1 on the same WWN give the list [P1, P2], and both
     * d2 and d3 are consumed.
     */
    private PendingHost generateUniqueTopologyPerArray(String wwnString,
                                                    SCSIInitiatorPortId scsiInitiatorPortId)
    {
       PendingHost  pendHost = new PendingHost();
       ArrayList<SCSIInitiatorPortId> initiatorPortIdArray = new ArrayList<SCSIInitiatorPortId>();
       boolean hostPortAlreadyRegistered = false;

       //cache this first initiator ID
       initiatorPortIdArray.add(scsiInitiatorPortId);
       // Set from the primary port and applied to every candidate, so all paths to one array are
       // read with the same interface type's getters.
       m_IOInterfaceType = scsiInitiatorPortId.getIoInterfaceType().getValue();

       //generate unique list per array
       SCSIInitiatorPortId registeredSCSIInitiatorPortId = new SCSIInitiatorPortId();
       // Scratch holders reused for every comparison; only the field for the current interface
       // type is copied into them.
       SCSIInitiatorPortId hostCandidateSCSIInitiatorPortId = new SCSIInitiatorPortId();
       String registeredHostPort = null;
       String hostPortCandidate = null;

       //reset the alternate device descriptor for this storage array
       m_AlternateDeviceDescriptor = null;
       // m_AlternateDeviceDescriptor was reset just above so a path chosen for a previous array is
       // not used for this one.
       for(Map.Entry<String, UTMDeviceDescriptor> curDevEntry: m_UTMDeviceDescriptorMap.entrySet())
       {
         hostPortAlreadyRegistered = false;
         // Checked before equals, since consumed devices return null from both tables.
         if(m_StorageArrays.get(curDevEntry.getValue()) != null && m_SCSIInitiatorPortIds.get(curDevEntry.getValue()) != null)
         {
          //now lets find out alternate path
          if(m_StorageArrays.get(curDevEntry.getValue()).equals(wwnString))
          {
            // After this call the alternate is never null, so the trace below can read its name.
            createAlternatePath(curDevEntry.getValue(), (SCSIInitiatorPortId)m_SCSIInitiatorPortIds.get(curDevEntry.getValue()));
            if(Trace.isTracing(57))
            {
             Trace.println(57, " ");
             Trace.println(57, "The alternate path to storageArray " + wwnString + " is " + m_AlternateDeviceDescriptor.getUTMDeviceName());
            }

            //generate unique list of SCSIInitiatorPortIds per array
            //for topology registration
            for(int index=0; index < initiatorPortIdArray.size(); index++)
            {
              //compare registered SCSIInitiatorPortIds with current SCSIInitiatorPortId list in UTM device map entry
              if(m_IOInterfaceType == IOInterfaceType.IO_IF_SAS)
                 {
                // For SAS only the SAS port name is compared; iSCSI compares the initiator node
                // name, and every other type the plain port name.
                registeredSCSIInitiatorPortId.setSasPortName(initiatorPortIdArray.get(index).getSasPortName());
                hostCandidateSCSIInitiatorPortId.setSasPortName(((SCSIInitiatorPortId)m_SCSIInitiatorPortIds.get(curDevEntry.getValue())).getSasPortName());
                registeredHostPort = Convert.toHexNoSpaces(registeredSCSIInitiatorPortId.getSasPortName().getValue());
                hostPortCandidate = Convert.toHexNoSpaces(hostCandidateSCSIInitiatorPortId.getSasPortName().getValue());
                 }
              else if(m_IOInterfaceType == IOInterfaceType.IO_IF_ISCSI)
                 {
                registeredSCSIInitiatorPortId.setIscsiPortName(initiatorPortIdArray.get(index).getIscsiPortName());
                hostCandidateSCSIInitiatorPortId.setIscsiPortName(((SCSIInitiatorPortId)m_SCSIInitiatorPortIds.get(curDevEntry.getValue())).getIscsiPortName());
                registeredHostPort = Convert.toHexNoSpaces(registeredSCSIInitiatorPortId.getIscsiPortName().getInitiatorNodeName().getValue());
                hostPortCandidate = Convert.toHexNoSpaces(hostCandidateSCSIInitiatorPortId.getIscsiPortName().getInitiatorNodeName().getValue());
                 }
               else
                 {
                registeredSCSIInitiatorPortId.setPortName(initiatorPortIdArray.get(index).getPortName());
                hostCandidateSCSIInitiatorPortId.setPortName(((SCSIInitiatorPortId)m_SCSIInitiatorPortIds.get(curDevEntry.getValue())).getPortName());
                registeredHostPort = Convert.toHexNoSpaces(registeredSCSIInitiatorPortId.getPortName());
                hostPortCandidate = Convert.toHexNoSpaces(hostCandidateSCSIInitiatorPortId.getPortName());
                }

              if(Trace.isTracing(57))
                 {
                   Trace.println(57, " ");
                   Trace.println(57, "Registered host port is                  " + registeredHostPort);
                   Trace.println(57, "Registered host port StorageArray WWN is " + wwnString);
                   Trace.println(57, "Host port candidate is                   " + hostPortCandidate);
                   Trace.println(57, "Host port candidate StorageArray WWN is  " + m_StorageArrays.get(curDevEntry.getValue()));
                 }

              // The WWN part holds whenever the outer check passed, so the port strings decide the
              // match; two devices both reporting port AB01 count as one host port.
              if((m_StorageArrays.get(curDevEntry.getValue()).toString().compareTo(wwnString) == 0)   &&
                 (registeredHostPort.compareTo(hostPortCandidate) == 0)
                )
              {
                 //ports match
                 Trace.println(57, "The registered host port and host port candidate match");
                 hostPortAlreadyRegistered = true;
                 //now discard the entries
                 m_StorageArrays.remove(curDevEntry.getValue());
                 m_SCSIInitiatorPortIds.remove(curDevEntry.getValue());

                 // The first equal port is enough, because the list only grows with ports that
                 // matched none already in it, so it never holds duplicates.
                 break;
              }
            }//inner for

            // A new port goes to the end of the list, so later candidates are compared against it
            // as well.
            if(!hostPortAlreadyRegistered)
            {
                if(Trace.isTracing(57))Trace.println(57, "Adding new SCSIInitiatorPort " + hostPortCandidate);

                initiatorPortIdArray.add(((SCSIInitiatorPortId)m_SCSIInitiatorPortIds.get(curDevEntry.getValue())));
            }


            //now discard the entries
            m_StorageArrays.remove(curDevEntry.getValue());
            // Removed whether or not the port was new, so the device cannot start another grouping
            // in createSCSIInitiatorPortIdListPerArray.
            m_SCSIInitiatorPortIds.remove(curDevEntry.getValue());
          }
         }
       }


       //lets fill out pending host.
       pendHost.setHostLabel(m_Host.getHostName());
       // Label and type come only from m_Host as loaded for the primary device; other devices'
       // entries in m_Hosts are not consulted.
       pendHost.setHostType(m_Host.getHostType());

       if(Trace.isTracing(57))
         {
           Trace.println(57, " ");
           if(pendHost.getHostLabel().getValue().length == 0)
                 {
                   Trace.println(57, "Discovered HCA system dependent host name is    0 length");
                 }
           else
                 {
                   Trace.println(57, "Discovered HCA system dependent host name is    " + m_Host.getHostNameString());
                 }

           if(pendHost.getHostType().length() == 0)
                 {
                   Trace.println(57, "Discovered HCA system dependent host type is    0 length");
                 }
           else
                 {
                   Trace.println(57, "Discovered HCA system dependent host type is    " + pendHost.getHostType());
                 }
         }


       //loop over initiator port id array and load them in the outgoing host port id array
       SCSIInitiatorPortId[] outgoingScsiInitiatorPortId = new SCSIInitiatorPortId[initiatorPortIdArray.size()];
       // The array keeps list order, so the primary's port is always element 0.
       for(int index=0; index < initiatorPortIdArray.size(); index++)
       {
         outgoingScsiInitiatorPortId[index] = initiatorPortIdArray.get(index);
         if(Trace.isTracing(57))
           {
         if(m_IOInterfaceType == IOInterfaceType.IO_IF_SAS)
            {
             Trace.println( 57, "Discovered HCA SCSIInitiatorPortId is           " + Convert.toHexNoSpaces(outgoingScsiInitiatorPortId[index].getSasPortName().getValue()));
            }
         else if(m_IOInterfaceType == IOInterfaceType.IO_IF_ISCSI)
            {
             Trace.println( 57, "Discovered HCA SCSIInitiatorPortId is           " + new String(outgoingScsiInitiatorPortId[index].getIscsiPortName().getInitiatorNodeName().getValue()));
            }
         else
            {
             Trace.println( 57, "Discovered HCA SCSIInitiatorPortId is           " + new String(outgoingScsiInitiatorPortId[index].getPortName()));
            }
           }
       }
        Trace.println(57, " ");

       pendHost.setHostPortId(outgoingScsiInitiatorPortId);
       return pendHost;
    }

    /**
     * Chooses the alternate path for the current array: the first same-WWN device is taken
     * unconditionally, and a later one replaces it only when its host port differs from the
     * primary's. The result is the last such differing device, or the first device if none differ.
     * Example: d2 with the primary's port P1 becomes alternate, d3 with P2 replaces it, and d4
     * with P1 leaves d3.
     */
    private void createAlternatePath(UTMDeviceDescriptor device, SCSIInitiatorPortId scsiInitiatorPortId)
    {
        String hostPortName;
        String hostCandidate;

         // Both names are hex strings of the field that matches the interface type set from the
         // primary port.
         if(m_IOInterfaceType == IOInterfaceType.IO_IF_SAS)
           {
             hostPortName = Convert.toHexNoSpaces(scsiInitiatorPortId.getSasPortName().getValue());
             hostCandidate = Convert.toHexNoSpaces(m_PrimarySCSIInitiatorPortId.getSasPortName().getValue());
           }
         else if(m_IOInterfaceType == IOInterfaceType.IO_IF_ISCSI)
           {
             hostPortName = Convert.toHexNoSpaces(scsiInitiatorPortId.getIscsiPortName().getInitiatorNodeName().getValue());
             hostCandidate = Convert.toHexNoSpaces(m_PrimarySCSIInitiatorPortId.getIscsiPortName().getInitiatorNodeName().getValue());
           }
         else
           {
             hostPortName = Convert.toHexNoSpaces(scsiInitiatorPortId.getPortName());
             hostCandidate = Convert.toHexNoSpaces(m_PrimarySCSIInitiatorPortId.getPortName());
           }

       if(m_AlternateDeviceDescriptor != null)
       {
            //determine the list of alternate path
            //make sure that we send alternate UTM device with different hostport

            if(hostCandidate.compareTo(hostPortName) != 0)
            {
              // A new descriptor built from the device's name, token LBA and max I/O blocks is
              // stored, not the map's own object.
              m_AlternateDeviceDescriptor = new UTMDeviceDescriptor(device.getUTMDeviceName(),
                                                                        device.getUTMTokenLBA(),
                                                                        device.getMaxIOBlocks());
            }
       }
       else
       {
            m_AlternateDeviceDescriptor = new UTMDeviceDescriptor(device.getUTMDeviceName(),
                                                                        device.getUTMTokenLBA(),
                                                                        device.getMaxIOBlocks());
       }
    }

    /**
     * Sends the pending host through the primary device; a result of 1 counts as success, and any
     * other value triggers one retry through the alternate when one exists, whose code is then
     * returned. With a single path the alternate is null and the primary's code is returned as is.
     */
    private int registerTopology(PendingHost pendHost)
    {
       int retVal = 0;

       HCAArray storageArray = new HCAArray(m_PrimaryDeviceDescriptor);
       //lets talk to the contoller
       retVal = storageArray.addTopologyToArray(pendHost);
       if(Trace.isTracing(57))
       {
       Trace.println(57, " ");
       Trace.println(57, "The return code from addTopologyToArray for primary device " + m_PrimaryDeviceDescriptor.getUTMDeviceName() + " is " + retVal);
       Trace.println(57, " ");
       }

     //if this call failed, only then try alternate
     if(retVal != 1 && m_AlternateDeviceDescriptor != null)
       {
          if(Trace.isTracing(57))
          {
          Trace.println(57, "Attempting addTopologyToArray for alternate device " + m_AlternateDeviceDescriptor.getUTMDeviceName());
          Trace.println(57, " ");
          }

          storageArray = new HCAArray(m_AlternateDeviceDescriptor);
          retVal = storageArray.addTopologyToArray(pendHost);
          if(Trace.isTracing(57))
          {
          Trace.println(57, " ");
          Trace.println(57, "The return code from addTopologyToArray for alternate device " + m_AlternateDeviceDescriptor.getUTMDeviceName() + " is " + retVal);
          Trace.println(57, " ");
          }
       }

     return retVal;
    }

    /**
     * Drops the WWN and port id tables; run creates new ones at the start of each pass, so nothing
     * may read them between the two. m_Hosts stays until then, and System.gc is only a request to
     * the runtime.
     */
    public void dispose()
    {
        m_StorageArrays = null;
        m_SCSIInitiatorPortIds = null;

        //Trigger the java GC
        System.gc();

    }

    /**
     * Both edits happen under the map lock, so they never interleave with a pass's probe or
     * grouping; change types other than add and remove are ignored.
     */
    public void deviceChange(UTMDeviceDescriptor UTMDeviceDesc, int changeType)
     {
          Trace.println(57,"deviceChange: Received Device Change notification");

          // acquire sychronized lock object
          synchronized(m_UTMDeviceDescriptorMap)
          {
          // Keyed by device name, so an added device whose name is already present replaces the
          // earlier descriptor.
          if (AgentServer.DEVICE_ADD_EVENT == changeType)
           { m_UTMDeviceDescriptorMap.put(UTMDeviceDesc.getUTMDeviceName(), UTMDeviceDesc);

            Trace.println(57,"deviceChange: Device " + UTMDeviceDesc.getUTMDeviceName() + " is added in the list.");

            // a device has been added, so lets have an immediate
            // Host Topology Registration through Send Diag
            deliverImmediateHostTopology(UTMDeviceDesc);
           }
          else if ((AgentServer.DEVICE_REMOVE_EVENT  == changeType))
           { m_UTMDeviceDescriptorMap.remove(UTMDeviceDesc.getUTMDeviceName());
             Trace.println(57,"deviceChange: Device " + UTMDeviceDesc.getUTMDeviceName() + " is removed from the list.");
           }
          }//synchronized lock
     }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //     OBJECTIVE of deliverImmediateHostTopology
    //
    //     To perform a host topology delivery through Send Diag for the device which came up now.
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public void deliverImmediateHostTopology(UTMDeviceDescriptor deviceDescriptor)
    {
      // Unlike run, it ignores the delivered flag and never records WWNs or port ids, so a device
      // without Send Diagnostic support joins grouping only on the next pass, while a supporting
      // device is registered now and skipped by later passes.
      int                   returnValue = 0 , result;
      SCSIInitiatorPortId   scsiInitiatorPortId=null;

      HCAArray storageArray = new HCAArray(deviceDescriptor);
                   try {
                          // An IOException becomes 2, which leads to the unsupported branch that
                          // closes the device.
                          returnValue = storageArray.isSendDiagHostRegCmdExists();
                       }
                   catch (IOException ioe) {
                                               Trace.println(Trace.TRACE_PRINT_DEBUG, "HostContextAgent: IO exception while performing SEND DIAGNOSTIC" +  "for the device " + deviceDescriptor.getUTMDeviceName());
                                               Trace.println(57, "Host Context Agent had an Exception. Aborting the " +
                                                                            "HostTopology Registration through Send Diag HRC" +
                                                                            "for the device " + deviceDescriptor.getUTMDeviceName());
                                               Trace.printStackTrace(57, ioe);
                                               Trace.println(57, " ");
                                               Trace.println(57, " ");
                                               Trace.println(57, " ");
                                               returnValue = 2;
                                           }
                  if (1 == returnValue)
                                           {
                    HCAHost host;
                    // Each failure while choosing the host closes the device and returns without
                    // registering.
                    try
                        {
                         Set hostTypeList = storageArray.getStorageArrayPossibleHostTypes();
                         host = new HCAHost(hostTypeList);
                        }
                    catch ( HCAArray.SAHostTypesException hcasaht)
                      {
                       Trace.println(57, "Host Context Agent could not gather SA host types");
                       Trace.println(57, hcasaht.getMessage());
                       Trace.printStackTrace(57, hcasaht);
                       Trace.println(57, " ");
                       storageArray.closeUTMDevice();
                       return;
                      }
                    catch ( UTMDevice.HCANoMatchingHostTypeException hcanoht)
                      {
                       Trace.println(57, "HCA could could not find matching host type");
                       Trace.println(57, hcanoht.getMessage());
                       storageArray.closeUTMDevice();
                       return;
                      }
                    catch (NoSuchAlgorithmException nsa)
                      {
                       Trace.println(57, "HCA is not implemented for this installation");
                       storageArray.closeUTMDevice();
                       return;
                      }

                      // The result code is only traced; neither a retry nor another path is tried.
                      try
                          { result = storageArray.registerTopologyThruSendDiagHRC(host);
                          }

                          catch (IOException ioe) {
                                               if (Trace.isTracing(57)) {
                                               Trace.println(57, "Host Context Agent had an Exception. Aborting the " +
                                                                            "HostTopology Registration through Send Diag HRC" +
                                                                            "for the device " + deviceDescriptor.getUTMDeviceName());
                                               Trace.printStackTrace(57, ioe);
                                               Trace.println(57, " ");
                                               Trace.println(57, " ");
                                               Trace.println(57, " ");
                                               }
                                               storageArray.closeUTMDevice();
                                               return;
                                               }

                          if (Trace.isTracing(57)) {
                                      Trace.println(57, "For Device " + deviceDescriptor.getUTMDeviceName() + 
                                                    "the return code from registerTopologyThruSendDiagHRC is " + result);
                                      Trace.println(57, " ");
                                      Trace.println(57, " ");
                                      Trace.println(57, " ");
                                    }

                              // WWN information of the primary part is not being added to the global list for fencing check .
                              return ;

                          }//Send Diag returned with 1 i.e. SendDiag exists
                  else // SendDiag command not supported
                          {
                             // The device stays in the map, so the next periodic pass records its
                             // WWN and port id.
                             storageArray.closeUTMDevice();

                             // WWN information of the primary part is not being added to the global list for fencing check .
                             return ;
                          }

    }
}
