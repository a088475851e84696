/*
 * Represents a VMware guest as a host node with its own type identifier and query path key,
 * reusing the host query fields. Its identity holds the host name and the system group.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VMwareGuestData extends HostData {

    private static final long serialVersionUID = -5027271167764949475L;
    public static final String QUERY_PATH_KEY = "vmwareguest";
    /**
     * OR-ed with HostData's identifier in getIdentifier so the result carries both types' bits.
     */
    public static final long identifier = 9007199257362496L;

    public static final Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();

    static {
        // Copies HostData's entries at class initialization; keys added to HostData.queryKeys
        // later are not seen here.
        queryKeys.putAll(HostData.queryKeys);
    }

    /**
     * Metadata instance with empty identity values; it contributes no identifying query properties
     * and allows NII inspection.
     */
    public static VMwareGuestData META = new VMwareGuestData("", "", "", "") {

        private static final long serialVersionUID = -5027271167764949475L;

        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }
    };

    /**
     * Only hostname and systemGroup are stored, in the first and third slots; platform and
     * ipAddresses are not kept.
     */
    public VMwareGuestData(String hostname, String platform, String ipAddresses, String systemGroup) {
        super(identifier, new String[]{hostname, null, systemGroup, null});
    }

    public VMwareGuestData(IQueryPathElement hostData) {
        super(hostData);
    }

    public VMwareGuestData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    @Override
    public String getName() {
        // The name is read from the HOST_NAME field of the identifier.
        return nodeIdentifier.getValue(NodeIdentifier.HOST_NAME);
    }

    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }

    public long getNodeDataType() {
        return VMWARE_GUEST_TYPE;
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
