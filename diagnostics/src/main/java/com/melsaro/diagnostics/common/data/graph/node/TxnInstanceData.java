/*
 * Extends a transaction node with a numeric instance id kept in its own identifier slot, and can
 * turn itself back into a plain TxnData that inherits its info. Serialization adds one more
 * version marker on top of TxnData's.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.bpm.BPMHeaders;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;

/**
 * Computed data for a txn instance.
 */
public final class TxnInstanceData extends TxnData {
    private static final String TRANSACTION_SEPARATOR = ".";
    private static final long serialVersionUID = 7740094071854320678L;
    /**
     * Combined with TxnData's identifier by OR in getIdentifier.
     */
    private static final long identifier = 0x1000000000L;

    public TxnInstanceData(String txnName, String profileName, String applicationName, String moduleId, long txnId) {
        super(txnName, profileName, applicationName, moduleId, new NodeIdentifier(identifier, new String[]{String.valueOf(txnId)}));
    }

    /**
     * TxnData's constructor has already read and checked its own version, so this reads the marker
     * that write appends last.
     */
    public TxnInstanceData(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeVersion();
    }

    @Override
    public void writeXML(HierarchicalStreamWriter writer) {
        super.writeXML(writer);
        writer.startNode("txnInstanceId");
        writer.setValue(nodeIdentifier.getValue(identifier));
        writer.endNode();
    }

    public TxnData convertToTxnData() {
        // Rebuilding through createTxnData runs BPM decoding again on the name and profile name.
        TxnData data = TxnData.createTxnData(getTransactionName(), getProfileName());
        // Info is copied from the instance only when the new node has none, so entries set by
        // applyNII are kept.
        if (!data.hasInfoEntries()) {
            data.copyOrReplaceInfo(this, false, false);
        }
        return data;
    }

    @Override
    public long getNodeDataType() {
        return TXN_INSTANCE_TYPE;
    }

    public long getTransactionInstance() {
        String txnInstanceId = nodeIdentifier.getValue(identifier);
        // Throws NumberFormatException if the slot is null or not numeric.
        return Long.parseLong(txnInstanceId);
    }

    public static String getPublishedTxnName(String txName) {
        int index;
        // Returns the text after the last dot: "shop.checkout" gives "checkout". A trailing dot,
        // as in "shop.", or no dot at all leaves the name unchanged, and null returns null.
        if (null != txName && -1 != (index = txName.lastIndexOf(TRANSACTION_SEPARATOR)) && index + 1 < txName.length()) {
            return txName.substring(index + 1);
        }
        return txName;
    }

    /**
     * This is only to be used for unit tests.
     */
    public static TxnInstanceData createUTData() {
        return new TxnInstanceData("ut_foo", "ut_foo", "", "", 42L);
    }

    public long getIdentifier() {
        return identifier | super.getIdentifier();
    }

    public String getQueryPathKey() {
        // Instance nodes have no query path key of their own.
        return "-not queryable-";
    }

    public static TxnInstanceData createTxnInstanceData(String txName, String txnProfileName, long txnId) {
        BPMHeaders.BPMInfo info = BPMHeaders.decodeBPMInfo(txName, txnProfileName);
        if (info == null) {
            return new TxnInstanceData(txName, txnProfileName, null, null, txnId);
        }
        TxnInstanceData newtxn = new TxnInstanceData(info.bt, info.btf, null, null, txnId);
        applyNII(info, newtxn);
        return newtxn;
    }

}
