/*
 * Represents a VMware host as a host node that also stores its data center name in the identity.
 * That name becomes queryable as "vmwareDataCenter" alongside the host query fields.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VMwareHostData extends HostData {
    private static final long serialVersionUID = 3709468882052722210L;
    public static final String QUERY_PATH_KEY = "vmwarehost";
    /**
     * OR-ed with HostData's identifier in getIdentifier.
     */
    public static final long identifier = 4503599629992000L;

    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    static {
        // Put before the HostData entries, so a HostData key of the same name would replace it.
        queryKeys.put("vmwareDataCenter", new QueryField.IdentifyingQueryField<VMwareHostData>("vmwareDataCenter", NodeIdentifier.VMWARE_DATA_CENTER_NAME));
        queryKeys.putAll(HostData.queryKeys);
    }

    /**
     * Metadata instance with empty identity values; it adds no identifying query properties and
     * allows NII inspection.
     */
    public static VMwareHostData META = new VMwareHostData("", "", "", "", "") {

        private static final long serialVersionUID = 3709468882052722210L;

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }
    };

    public VMwareHostData(String dataCenterName, String hostname, String platform, String ipAddresses, String systemGroup) {
        // A null data center name is stored as "N/A", so the data center slot is never null;
        // platform and ipAddresses are not stored.
        super(identifier, new String[]{hostname, null, systemGroup, (dataCenterName == null ? "N/A" : dataCenterName)});
    }

    public VMwareHostData(IQueryPathElement hostData) {
        super(hostData);
    }

    public VMwareHostData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public String getName() {
        // The name comes from the HOST_NAME slot, filled by the constructor's hostname argument.
        return nodeIdentifier.getValue(NodeIdentifier.HOST_NAME);
    }

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    public long getNodeDataType() {
        return VMWARE_HOST_TYPE;
    }

    @Override
    public long getIdentifier() {
        return identifier | super.getIdentifier();
    }

    /***** START QUERY SUPPORT *****/
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }
    /***** STOP QUERY SUPPORT *****/

}
