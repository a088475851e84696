/*
 * Models a probe as a node in the diagnostics graph; its identity is the probe name and type
 * followed by its host's identification fields, and it keeps a HostData alongside. Instances are
 * built directly, from a query path element, or from a binary stream. The stream constructor and
 * write must handle the host after the base fields, and both pick the host layout by the same
 * threshold of 7. Type strings map to byte ids through two static tables, and the id then selects
 * the node data type and whether isProbe holds. Per-probe info such as build info, ports and
 * profile is stored through setInfo under the instance lock, and reconcileBuildInfo merges build
 * info strings so that builds already known keep their earlier timestamp.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.IWritingTokenizer;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

public class ProbeData
        extends AbstractNodeData
        implements DistributedNodeData {

    static final long serialVersionUID = -4798363555828813116L;

    /**
     * Path key returned by getQueryPathKey and used as the element name in createQueryPathElement.
     */
    public static final String QUERY_PATH_KEY = "probe";

    /**
     * Host of this probe; each constructor sets it, and its identification fields also fill the
     * identity array after the name and type.
     */
    protected HostData hostData;
    public static final long identifier      =  0x280070L; // 2621440+112
    /**
     * Type ids are bytes; getTypeId, getNodeDataType and isProbe all work from them, so a new type
     * needs entries in both maps below and a case in the switch.
     */
    public static final byte UNKNOWN_PROBE_TYPE = 0;
    public static final String UNKNOWN_PROBE_TYPE_NAME = "unknown";
    public static final byte JAVA_PROBE_TYPE = 1;
    public static final String JAVA_PROBE_TYPE_NAME = "Java";
    public static final byte DOTNET_PROBE_TYPE = 2;
    public static final String DOTNET_PROBE_TYPE_NAME = ".NET";
    public static final byte SAPR3_PROBE_TYPE = 3;
    public static final String SAPR3_PROBE_TYPE_NAME = "SAP_R3";
    public static final byte ORACLE_PROBE_TYPE = 4;
    public static final String ORACLE_PROBE_TYPE_NAME = "Oracle";
    public static final byte MQ_PROBE_TYPE = 5;
    public static final String MQ_PROBE_TYPE_NAME = "MQ";
    public static final byte SQLSERVER_PROBE_TYPE = 6;
    public static final String SQLSERVER_PROBE_TYPE_NAME = "SqlServer";
    public static final byte EMS_PROBE_TYPE = 7;
    public static final String EMS_PROBE_TYPE_NAME = "EMS";
    public static final byte PYTHON_PROBE_TYPE = 8;
    public static final String PYTHON_PROBE_TYPE_NAME = "Python";
    public static final byte WM_PROBE_TYPE = 9;
    public static final String WM_PROBE_TYPE_NAME = "WM";

    /**
     * 127 is the largest byte value, so the ids between 9 and 127 are unused.
     */
    public static final byte EXTERNAL_PROBE_TYPE = 127;
    public static final String EXTERNAL_PROBE_TYPE_NAME = "External";

    /**
     * Shared array handed out by getTypeSpecificNIIKeys; Meta instances return their own two-key
     * array instead.
     */
    private static final NIIKey PROBE_NII_KEYS[] = new NIIKey[]{NIIKey.app_server_instance};

    /**
     * Lookup tables filled once in the static block; the forward map has one entry more than the
     * reverse because two strings map to the unknown id.
     */
    public static final Map<String, Byte> TYPE_ID_BY_STRING = new HashMap<String, Byte>();
    public static final Map<Byte, String> TYPE_STRING_BY_ID = new HashMap<Byte, String>();
    static {
        // An empty type string, as META_ANY uses, resolves to the unknown id just as the literal
        // name does.
        TYPE_ID_BY_STRING.put("", UNKNOWN_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(UNKNOWN_PROBE_TYPE_NAME, UNKNOWN_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(JAVA_PROBE_TYPE_NAME, JAVA_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(DOTNET_PROBE_TYPE_NAME, DOTNET_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(SAPR3_PROBE_TYPE_NAME, SAPR3_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(ORACLE_PROBE_TYPE_NAME, ORACLE_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(MQ_PROBE_TYPE_NAME, MQ_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(EMS_PROBE_TYPE_NAME, EMS_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(WM_PROBE_TYPE_NAME, WM_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(PYTHON_PROBE_TYPE_NAME, PYTHON_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(SQLSERVER_PROBE_TYPE_NAME, SQLSERVER_PROBE_TYPE);
        TYPE_ID_BY_STRING.put(EXTERNAL_PROBE_TYPE_NAME, EXTERNAL_PROBE_TYPE);

        // The reverse map holds one name per id, so the unknown id maps back to "unknown".
        TYPE_STRING_BY_ID.put(UNKNOWN_PROBE_TYPE, UNKNOWN_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(JAVA_PROBE_TYPE, JAVA_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(DOTNET_PROBE_TYPE, DOTNET_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(SAPR3_PROBE_TYPE, SAPR3_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(ORACLE_PROBE_TYPE, ORACLE_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(MQ_PROBE_TYPE, MQ_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(EMS_PROBE_TYPE, EMS_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(WM_PROBE_TYPE, WM_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(PYTHON_PROBE_TYPE, PYTHON_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(SQLSERVER_PROBE_TYPE, SQLSERVER_PROBE_TYPE_NAME);
        TYPE_STRING_BY_ID.put(EXTERNAL_PROBE_TYPE, EXTERNAL_PROBE_TYPE_NAME);
    }

    /**
     * Query field registry returned by getQueryKeyMap; the four identifying fields read identifier
     * slots, while hostAddress is computed.
     */
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    public static final QueryField<ProbeData> NAME_QK =
        new QueryField.IdentifyingQueryField<ProbeData>
        ("name", NodeIdentifier.PROBE_NAME) ;
    public static final QueryField<ProbeData> PROBE_TYPE_QK =
        new QueryField.IdentifyingQueryField<ProbeData>
        ("probeType", NodeIdentifier.PROBE_TYPE) ;
    public static final QueryField<ProbeData> HOST_NAME_QK =
        new QueryField.IdentifyingQueryField<ProbeData>
        ("hostName", NodeIdentifier.HOST_NAME) ;
    public static final QueryField<ProbeData> SYSTEM_GROUP_QK =
        new QueryField.IdentifyingQueryField<ProbeData>
        ("systemGroup", NodeIdentifier.SYSTEM_GROUP, 1) ;

    static {
        queryKeys.put("name", NAME_QK);
        queryKeys.put("probeType", PROBE_TYPE_QK);
        queryKeys.put("hostName", HOST_NAME_QK);
        queryKeys.put("systemGroup", SYSTEM_GROUP_QK);
        // hostAddress is not an identifying field: its value comes from the host object on each
        // call, and the pathKey argument is ignored.
        queryKeys.put("hostAddress",
                      new QueryField<ProbeData>("hostAddress",
                                                2) {
                              @Override
                              public String getValue(ProbeData nodeData,
                                                     long pathKey) {
                                  return nodeData.getHostAddress();
                              } });
    }

    /**
     * Meta instances carry an empty probe name and HostData.META as host, so the type is the only
     * identity value that differs between them.
     */
    public static final ProbeData META_JAVA = new Meta(JAVA_PROBE_TYPE_NAME);
    public static final ProbeData META_DOTNET = new Meta(DOTNET_PROBE_TYPE_NAME);
    public static final ProbeData META_SAP3 = new Meta(SAPR3_PROBE_TYPE_NAME);
    public static final ProbeData META_ORACLE = new Meta(ORACLE_PROBE_TYPE_NAME);
    public static final ProbeData META_MQ = new Meta(MQ_PROBE_TYPE_NAME);
    public static final ProbeData META_EMS = new Meta(EMS_PROBE_TYPE_NAME);
    public static final ProbeData META_WM = new Meta(WM_PROBE_TYPE_NAME);
    public static final ProbeData META_PYTHON = new Meta(PYTHON_PROBE_TYPE_NAME);
    public static final ProbeData META_SQLSERVER = new Meta(SQLSERVER_PROBE_TYPE_NAME);
    public static final ProbeData META_ANY = new Meta("", "");

    private transient final TypedDataMapping dataMapping = null;

    /**
     * host must be non-null, because getIdentity reads its identification fields to build the
     * identity array.
     */
    public ProbeData(String probeName, String probeType, HostData host) {
        super(identifier, getIdentity(probeName, probeType, host));
        this.hostData = host;
    }


    /**
     * The host is rebuilt from the host name and system group slots of the parsed identifier, with
     * its other two HostData arguments left null.
     */
    public ProbeData(IQueryPathElement element) {
        super(element);
        String hostName = nodeIdentifier.getValue(NodeIdentifier.HOST_NAME);
        String systemGroup = nodeIdentifier.getValue(NodeIdentifier.SYSTEM_GROUP);
        this.hostData = new HostData(hostName, null, null, systemGroup);
    }


    /**
     * Puts name and type before the host's identification fields; for example, a host with three
     * fields gives the five-element array [probeName, probeType, f0, f1, f2].
     */
    private static String[] getIdentity(String probeName, String probeType,
                                  HostData host) {
        String id[] = host.getIdentificationFields();
        String ret[] = new String[2 + id.length];
        ret[0] = probeName;
        ret[1] = probeType;
        System.arraycopy(id, 0, ret, 2, id.length);
        return ret;
    }

    /**
     * Reads without repair, so a bad host record is logged but not replaced.
     */
    public ProbeData(IWritable.DataIn input) throws IOException {
        this(input, false);
    }

    /**
     * Base fields are read first, which sets version; the host follows, as a writable reference
     * from version 7 on and inline before that, mirroring write.
     */
    public ProbeData(IWritable.DataIn input, boolean doRepair) throws IOException {
        super(input);
        if (version >= 7) {
            IWritable host = WritableReader.read(input, null);
            // A null host is reported as invalid too, with a null class in the message.
            if (! (host instanceof HostData)) {
                String msg = "Corrupt ProbeData " + getName()
                        + " has invalid hostData " + (host == null ? null : host.getClass()) + " : "
                        + host + ((doRepair)?" generating an appropriate hostData to use. ":"");
                InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.COMMON, msg).severe(msg);
                // With repair, a substitute host is built from the host name and system group
                // already in the identifier, with empty strings for the two fields in between.
                if (doRepair) {
                    host = new HostData(nodeIdentifier.getValue(NodeIdentifier.HOST_NAME), "", "", 
                            nodeIdentifier.getValue(NodeIdentifier.SYSTEM_GROUP));
                }
            }
            // Without repair a null host is stored as null, while any other non-HostData object
            // makes this cast throw ClassCastException.
            this.hostData = (HostData) host;
        } else {
            hostData = new HostData(input);
        }
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        // Base fields go first so the reading constructor finds them before the host.
        super.write(output);
        // For release 7 and later the host is written through the tokenizer when one exists and
        // through WritableReader otherwise; older targets get the host fields inline, matching the
        // version check in the reading constructor.
        if(output.getTargetRelease() >= 7) {
            IWritingTokenizer tokenizer = output.getTokenizer();
            if(null != tokenizer) {
                tokenizer.write(output, hostData, "hostData");
                // When the tokenizer is also a symbol manager, the host just written is looked up
                // again by its local key. A severe entry is logged if that key resolves to
                // something other than a HostData or is not found, and the write itself still
                // completes.
                if (tokenizer instanceof ISymbolManager) {
                    try {
                        long lk = ((ISymbolManager)tokenizer).getLocalKey(hostData, false);
                        INodeData test = ((ISymbolManager)tokenizer).getValue(lk);
                        if (!(test instanceof HostData)) {
                            Loggers.COMMON.severe(
                                    "Probe "+this+" was written with host "+
                                    hostData+" , but the localKey returned a "+
                                    test.getClass()+":"+test
                            );
                        }
                    } catch (NoSuchElementException nsee) {
                        Loggers.COMMON.severe(
                            "Probe "+this+" was written with host "+
                            hostData+" , but testing the getLocalKey resulted"+
                            " in NoSuchElementException");
                    }
                }
            } else {
                WritableReader.write(output, hostData, "hostData");
            }
        } else {
            this.hostData.write(output);
        }
    }

    /**
     * Only default field serialization; the transient dataMapping field is skipped.
     */
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        out.defaultWriteObject();
    }


    /**
     * @return the name
     */
    @Override
    public String getName() {
        return nodeIdentifier.getValue(NodeIdentifier.PROBE_NAME);
    }

    public String getType() {
        return nodeIdentifier.getValue(NodeIdentifier.PROBE_TYPE);
    }

    public byte getTypeId() {
        // A type string that is not a key in TYPE_ID_BY_STRING, including null, maps to the
        // unknown id.
        return TYPE_ID_BY_STRING.getOrDefault(getType(), UNKNOWN_PROBE_TYPE);
    }

    public String getHostName() {
        return hostData.getName();
    }

    /**
     * True for a null host name or an empty one.
     */
    public boolean hasNoHostName() {
        String hostName = getHostName();
        return (null == hostName || hostName.length() == 0);
    }

    public String getHostAddress() {
        return hostData.getAddress();
    }

    /**
     * Emits child elements in a fixed order: probeName, hostName, probeType, systemGroup,
     * hostMACAddress, localKey. Each is skipped when its value is null, except localKey, which is
     * always written.
     */
    @Override
    public void writeXML(HierarchicalStreamWriter writer) {

        if (null != getName()) {
            writer.startNode("probeName");
            writer.setValue(getName());
            writer.endNode();
        }

        if (null != getHostName()) {
            writer.startNode("hostName");
            writer.setValue(getHostName());
            writer.endNode();
        }

        if (null != getType()) {
            writer.startNode("probeType");
            writer.setValue(getType());
            writer.endNode();
        }

        if (null != hostData && null != hostData.getSystemGroup()) {
            writer.startNode("systemGroup");
            writer.setValue(hostData.getSystemGroup());
            writer.endNode();
        }

        if (null != hostData && null != hostData.getMACAddress()) {
            writer.startNode("hostMACAddress");
            writer.setValue(hostData.getMACAddress());
            writer.endNode();
        }
        writer.startNode("localKey");
        writer.setValue(this.getLocalKey());
        writer.endNode();
    }
    public HostData getHostData() {
        return hostData;
    }

    @Override
    public String getDistributedSource() {
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }

    @Override
    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    /**
     * Builds an equality path element over name, type, host name and system group. keys and
     * matchers are parallel arrays, so index i of one must describe the same field as index i of
     * the other; hostAddress is in queryKeys but not in this element.
     */
    @Override
    public IQueryPathElement createQueryPathElement() {

        String elt = QUERY_PATH_KEY;
        String keys[] = {"name", "probeType",
                         "hostName", "systemGroup"};
        NodeDataFieldMatcher matchers[] = 
        {new NodeDataFieldMatcher(NAME_QK, getName(), 
                NodeDataFieldMatcher.Type.equals),
         new NodeDataFieldMatcher(PROBE_TYPE_QK, getType(), 
                 NodeDataFieldMatcher.Type.equals),
         new NodeDataFieldMatcher(HOST_NAME_QK, hostData.getName(), 
                 NodeDataFieldMatcher.Type.equals),
         new NodeDataFieldMatcher(SYSTEM_GROUP_QK, hostData.getSystemGroup(), 
                 NodeDataFieldMatcher.Type.equals)};
        return new QueryPathElement(elt, keys, matchers,
                                    IQueryPathElement.Type.EQUALITY);
    }

    /**
     * Fixed test fixture built on HostData's own test host.
     */
    public static ProbeData createUTData() {
        return new ProbeData("ut_name", "ut_type", HostData.createUTData());
    }


    /**
     * Recomputes the identity array from current values, in the same layout the constructor uses.
     */
    protected String[] getIdentificationFields() {
        return getIdentity(getName(), getType(), hostData);
    }

    @Override
    public long getIdentifier() {
        return identifier;
    }

    /**
     * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getQueryKeyMap()
     */
    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    @Override
    public long getNodeDataType() {
        // The default is UNKNOWN_PROBE_NDTYPE, which covers the unknown type and any id without a case.
        long returnval = UNKNOWN_PROBE_NDTYPE;
        // The id comes from the type string, so an unregistered string has already become
        // UNKNOWN_PROBE_TYPE in getTypeId before this switch.
        switch(getTypeId()) {
            case ProbeData.UNKNOWN_PROBE_TYPE:
                // already set
                break;
            case ProbeData.JAVA_PROBE_TYPE:
                returnval = JAVA_PROBE_NDTYPE;
                break;
            case ProbeData.DOTNET_PROBE_TYPE:
                returnval = DOTNET_PROBE_NDTYPE;
                break;
            case ProbeData.SAPR3_PROBE_TYPE:
                returnval = SAPR3_PROBE_NDTYPE;
                break;
            case ProbeData.ORACLE_PROBE_TYPE:
                returnval = ORACLE_PROBE_NDTYPE;
                break;
            case ProbeData.MQ_PROBE_TYPE:
                returnval = MQ_PROBE_NDTYPE;
                break;
            // EMS and WM both yield MQ_PROBE_NDTYPE, the same value as MQ.
            case ProbeData.EMS_PROBE_TYPE:
                returnval = MQ_PROBE_NDTYPE;
                break;
            case ProbeData.WM_PROBE_TYPE:
                returnval = MQ_PROBE_NDTYPE;
                break;
            case ProbeData.PYTHON_PROBE_TYPE:
                returnval = PYTHON_PROBE_NDTYPE;
                break;
            case ProbeData.SQLSERVER_PROBE_TYPE:
                returnval = SQLSERVER_PROBE_NDTYPE;
                break;
            case ProbeData.EXTERNAL_PROBE_TYPE:
                returnval = EXTERNAL_PROBE_NDTYPE;
                break;
            default:
                break;
        }
        return returnval;
    }


    /**
     * True only for the Java, .NET and Python ids; every other type, unknown and external
     * included, gives false.
     */
    public boolean isProbe() {
        byte typeId = this.getTypeId();
        return (typeId == ProbeData.JAVA_PROBE_TYPE ||
                typeId == ProbeData.DOTNET_PROBE_TYPE ||
                typeId == ProbeData.PYTHON_PROBE_TYPE);
    }


    /**
     * The number of types is small and hard coded since this identifies which
     * of the server side grid structures to use..
     * @see com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData#getStatusNodeType()
     */
    @Override
    public int getStatusNodeType() {
        return WORSTCHILD_STATUS_NODE;
    }

    @Override
    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    @Override
    public boolean isMetaCapable() {
        return true;
    }

    /**
     * Probes may join a composite application, whereas ProbeGroupData answers false here.
     */
    @Override
    public boolean canAddToCompositeApp() {
        return true;
    }

    /**
     * Template probe per type with an empty name and HostData.META as host; only PROBE_TYPE_QK
     * goes into its identifying query properties, and it exposes app server name and instance as
     * NII keys.
     */
    private static class Meta extends ProbeData {
        public Meta(String type) {
            this("", type);
        }

        public Meta(String probeName, String type) {
            super(probeName, type, HostData.META);
        }

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
            addQueryFieldToProperties(PROBE_TYPE_QK, p);
        }

        @Override
        public String describe() {
            // For example, META_JAVA describes itself as "probe (Java)".
            return "probe (" + getType() + ")";
        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }

        @Override
        protected NIIKey[] getTypeSpecificNIIKeys() {
            // Builds a new array on each call, adding the app server name to the instance key that
            // ordinary probes use.
            return new NIIKey[]{NIIKey.app_server_name, NIIKey.app_server_instance};
        }
    }

    @Override
    public boolean shouldHaveLatencyNode() {
        return true;
    }

    @Override
    protected NIIKey[] getTypeSpecificNIIKeys() {
        return PROBE_NII_KEYS;
    }

    /**
     * Reads the unspecified path slot, the same one the update methods write to.
     */
    public String getAppServerInstance() {
        return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.app_server_instance.toString());
    }

    /**
     * The list is encoded before the lock is taken, so only the setInfo call is serialized; the
     * other update methods follow the same pattern, and the getters read without locking.
     */
    public void updateAppServerPorts(List<String> list) {
        // app_server_ports
        String encoding = NIIKey.niiListToDelimitedString(list);
        synchronized(this) {
            setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.app_server_ports, encoding);
        }
    }

    public void updateBuildInfo(Map<String,String> buildInfo) {
        // build information
        String encoded = NIIKey.infoMapToString(buildInfo);
        synchronized(this) {
            setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.build_info, encoded);
        }
    }
    public String getBuildInfo() {
        return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.build_info);
    }

    public void updateActiveProfileFullName(String runningProfile) {
        synchronized(this) {
            setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.active_profile, runningProfile);
        }
    }

    public String getActiveProfileFullName() {
        return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.active_profile);
    }
    public void updateMetadata(String metadata) {
        synchronized(this) {
            setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.metadata, metadata);
        }
    }

    public String getMetadata() {
        return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.metadata);
    }
    /**
     * Slashes become backslashes before storing, so "a/b" is saved as "a\b"; null is stored as
     * null.
     */
    public void updateBelongsToApplication(String belongsToApplication) {
        if (belongsToApplication != null)
            belongsToApplication = belongsToApplication.replace('/','\\');
        synchronized(this) {
            setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.belongsto_application, belongsToApplication);
        }
    }

    public String getBelongsToApplication() {
        return getInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.belongsto_application);
    }

    /**
     * 
     * @param previous the previous build info string
     * @param currentobj the current(new) build info string
     * @return the current build info, keeping the previous timestamps of builds already known
     */
    public static Map<String, String> reconcileBuildInfo(String previous, String currentobj) {
        // previous build information
        Map<String,String> prevMap = NIIKey.stringToInfoMap(previous);
        // the timestamps in previous, indexed by number##server
        HashMap<String,String> prevTimestamp = new HashMap<String,String>();
        // Entries are numbered triples number.N, server.N, timestamp.N counting from 0; the scan
        // stops at the first index missing any of the three, so triples after a gap are ignored.
        int seq = 0;
        while (true) {
            String number = prevMap.get("number."+seq);
            String server = prevMap.get("server."+seq);
            String timestamp = prevMap.get("timestamp."+seq);
            if (number == null || server == null || timestamp == null)
                break;
            // Keyed by number and server joined with ##, so the same build number on two servers
            // stays distinct.
            prevTimestamp.put(number+"##"+server, timestamp);
            seq++;
        }
        
        
        // current build information
        Map<String,String> newMap = NIIKey.stringToInfoMap(currentobj);
        // for each build info there is already a timestamp in 'currentobj'
        // if the same build info(same server+number) has previous timestamp,
        //  don't use current one, use previous one
        seq = 0;
        while (true) {
            String number = newMap.get("number."+seq);
            String server = newMap.get("server."+seq);
            String timestamp = newMap.get("timestamp."+seq);
            if (number == null || server == null || timestamp == null)
                break;
            // Example: previous holds number.0=12, server.0=s1, timestamp.0=100, and current holds
            // the same build with timestamp.0=200 plus number.1=13, server.1=s1, timestamp.1=210;
            // the result keeps timestamp.0=100 and timestamp.1=210.
            String prevTime = prevTimestamp.get(number+"##"+server);
            if (prevTime == null) {
                // a new build info, use the current timestamp
            } else {
                // use the old timestamp for this one, not the current one
                newMap.put("timestamp."+seq, prevTime);
            }
            seq++;
        }
        
        // Returns the map parsed from currentobj with the matching timestamps replaced; all other
        // keys pass through unchanged.
        return newMap;
    }
}
