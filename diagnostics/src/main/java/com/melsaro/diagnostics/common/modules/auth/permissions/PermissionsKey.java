package com.melsaro.diagnostics.common.modules.auth.permissions;

/**
 * Key of the permissions cache: a user in a customer, probe group and Diagnostics server.
 * Any part but the user name may be null.
 */
public class PermissionsKey {
    public final String username;
    public final String customerName;
    public final String probeGroup;
    public final String diagnosticsServerId;

    public PermissionsKey(String username, String customerName, String probeGroup, String diagnosticsServerId) {
        this.username = username;
        this.customerName = customerName;
        this.probeGroup = probeGroup;
        this.diagnosticsServerId = diagnosticsServerId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PermissionsKey)) {
            return false;
        }
        PermissionsKey other = (PermissionsKey) obj;
        return same(username, other.username) && same(customerName, other.customerName)
               && same(probeGroup, other.probeGroup) && same(diagnosticsServerId, other.diagnosticsServerId);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = 17;
        h = 31 * h + (username == null ? 0 : username.hashCode());
        h = 31 * h + (customerName == null ? 0 : customerName.hashCode());
        h = 31 * h + (probeGroup == null ? 0 : probeGroup.hashCode());
        h = 31 * h + (diagnosticsServerId == null ? 0 : diagnosticsServerId.hashCode());
        return h;
    }

    @Override
    public String toString() {
        return username + "@" + customerName + "/" + probeGroup + "/" + diagnosticsServerId;
    }
}
