/*
 * Models a business-transaction node whose identity is a NodeIdentifier holding the transaction
 * name and the profile name. The static queryKeys map exposes these to queries, and writeXML and
 * write send them to XML and binary streams. The factory createTxnData first tries to decode BPM
 * header information from the two strings. When that succeeds, the decoded transaction and flow
 * names become the identity, and applyNII attaches the application name and CMDB ids as info
 * entries. TxnInstanceData uses the protected constructor to add an instance id on top of the same
 * identity.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.bpm.BPMHeaders;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Data about a business transaction.
 */
public class TxnData extends AbstractNodeData implements DistributedNodeData {
    private static final long serialVersionUID = 7740094071854320678L;
    public static final String QUERY_PATH_KEY = "txn";
    public static final long identifier = 558080L;
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    public static final QueryField<TxnData> NAME_QK;
    public static final QueryField<TxnData> PROFILE_NAME_QK;

    /**
     * Type codes are single bits so they can be tested with masks; SYNTHETIC_TRANSACTION_MASK
     * below is 24, the OR of LR_TRANSACTION (8) and BPM_TRANSACTION (16).
     */
    public static final byte NO_TRANSACTION = 1;
    public static final byte USER_TRANSACTION = 4;
    public static final byte LR_TRANSACTION = 8;
    public static final byte BPM_TRANSACTION = 16;
    public static final byte MOBILE_TRANSACTION = 32;
    public static final byte MAX_TRANSACTION_TYPES = 33;

    public static final byte SYNTHETIC_TRANSACTION_MASK = 24;

    /**
     * A type counts as synthetic when it carries the LR or BPM bit: 8 & 24 gives 8, so true, while
     * USER_TRANSACTION 4 & 24 gives 0, so false.
     */
    public static boolean isSynthetic(byte txnType) {
        return (txnType & SYNTHETIC_TRANSACTION_MASK) != 0;
    }

    static {
        // Both "name" and "transactionName" resolve to the TRANSACTION_NAME slot, so either key
        // matches the same value; only the "name" field is kept in NAME_QK.
        queryKeys.put("name", NAME_QK = new QueryField.IdentifyingQueryField<TxnData>("name", NodeIdentifier.TRANSACTION_NAME));
        queryKeys.put("transactionName", new QueryField.IdentifyingQueryField<TxnData>("transactionName", NodeIdentifier.TRANSACTION_NAME, 0));
        queryKeys.put("profileName", PROFILE_NAME_QK = new QueryField.IdentifyingQueryField<TxnData>("profileName", NodeIdentifier.VU_PROFILE_NAME));
    }

    /**
     * Shared metadata instance with empty identity values; it adds no identifying query properties
     * and allows NII inspection.
     */
    public static final TxnData META = new TxnData("", "") {

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }

    };

    /**
     * The profile name defaults to an empty string, not null.
     */
    public TxnData(String txnName) {
        this(txnName, "");
    }

    public TxnData(String txnName, String profileName) {
        this(txnName, profileName, null, null);
    }

    /**
     * Only txnName and profileName reach the identifier, followed by a null third slot;
     * applicationName and moduleId are not stored.
     */
    public TxnData(String txnName, String profileName, String applicationName, String moduleId) {
        super(identifier, new String[]{txnName, profileName, null});
    }

    /**
     * Lets a subclass such as TxnInstanceData start from its own NodeIdentifier and derive the
     * transaction slots onto it.
     */
    protected TxnData(String txnName, String profileName, String applicationName, String moduleId, NodeIdentifier nid) {
        super(nid.derive(identifier, new String[]{txnName, profileName, null}));
    }

    public TxnData(IQueryPathElement element) {
        super(element);
    }

    /**
     * Reading must mirror write: superclass fields first, then the version marker that write
     * appends after them.
     */
    public TxnData(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
    }

    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        // Written after the superclass data so that the DataIn constructor checks it in the same
        // order.
        output.writeCycloneVersion(1);
    }

    @Override
    public void writeXML(HierarchicalStreamWriter writer) {
        // Elements are emitted only for non-null values, so a missing profile name produces no
        // profileName node.
        if (null != getName()) {
            writer.startNode("transactionName");
            writer.setValue(getName());
            writer.endNode();
        }
        if (null != getProfileName()) {
            writer.startNode("profileName");
            writer.setValue(getProfileName());
            writer.endNode();
        }
    }

    @Override
    public boolean canAggregate(INodeData data) {
        // Instance nodes always aggregate into a transaction node; other types fall back to the
        // superclass rule.
        if (data instanceof TxnInstanceData) return true;
        return super.canAggregate(data);
    }

    public long getNodeDataType() {
        return TXN_TYPE;
    }

    public String getTransactionName() {
        return getName();
    }

    /**
     * Any non-null profile name, even an empty one, yields BPM_TRANSACTION; only null yields
     * LR_TRANSACTION.
     */
    public byte getType() {
        String profileName = getProfileName();
        if (null != profileName) {
            return BPM_TRANSACTION;
        }
        return LR_TRANSACTION;
    }

    public String getProfileName() {
        return nodeIdentifier.getValue(NodeIdentifier.VU_PROFILE_NAME);
    }

    @Override
    public String getName() {
        return nodeIdentifier.getValue(NodeIdentifier.TRANSACTION_NAME);
    }

    /**
     * This is only to be used for unit tests.
     */
    public static TxnData createUTData() {
        return new TxnData("ut_foo", "ut_foo");
    }

    public long getIdentifier() {
        return identifier;
    }

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    public int getStatusNodeType() {
        return WORSTCHILD_STATUS_NODE;
    }

    @Override
    public int getServerCacheRecordType() {
        return SERVER_CHILD_SUMMARY_RECORD;
    }

    public boolean canAddToCompositeApp() {
        return false;
    }

    /**
     * Maps probe codes to small indexes: 0x8 gives 0 and 0x10 gives 1 whatever the profile name;
     * any other code, such as 4, gives 2 with a null profile name and 3 otherwise.
     */
    public static int getTxnTypeFromProbeType(int probeTxnType, String txnProfileName) {
        switch (probeTxnType) {
            case 0x8:
                return 0;
            case 0x10:
                return 1;
            default:
                if (null == txnProfileName) {
                    return 2;
                } else {
                    return 3;
                }
        }
    }

    public String getDistributedSource() {
        return nodeIdentifier.getValue(NodeIdentifier.DISTRIBUTED_SOURCE);
    }

    public boolean shouldHaveLatencyNode() {
        return true;
    }

    @Override
    public boolean checkChildrenForData() {
        return true;
    }


    public static TxnData createTxnData(String txName, String txnProfileName) {
        // A null result means the strings carry no BPM information and are used as given.
        BPMHeaders.BPMInfo info = BPMHeaders.decodeBPMInfo(txName, txnProfileName);
        if (info == null) {
            return new TxnData(txName, txnProfileName);
        }
        // The decoded bt and btf values replace the raw name and profile name in the identity.
        TxnData newtxn = new TxnData(info.bt, info.btf);
        applyNII(info, newtxn);
        return newtxn;
    }

    /**
     * Does nothing for null info; otherwise stores the logical application name and three CMDB ids
     * under the unspecified path key.
     */
    protected static void applyNII(BPMHeaders.BPMInfo info, TxnData newtxn) {
        if (info != null) {
            newtxn.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.logical_application, info.ba);
            newtxn.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, Ucmdb.CiType.business_transaction_flow.toNIIKey(), info.btfCmdbId);
            newtxn.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, Ucmdb.CiType.business_application.toNIIKey(), info.baCmdbId);
            newtxn.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, Ucmdb.CiType.business_transaction.toNIIKey(), info.btCmdbId);
        }
    }

}
