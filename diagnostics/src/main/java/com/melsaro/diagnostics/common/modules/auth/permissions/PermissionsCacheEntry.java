/*
 * Holds one cached permissions lookup, keyed by user, customer, probe group and server, together
 * with the timestamps its manager uses to throttle and expire it. Running the entry as a Runnable
 * hands it back to its manager's rerunValidation. getPath builds the query string for the lookup,
 * and toString builds a description for logs.
 */
package com.melsaro.diagnostics.common.modules.auth.permissions;

import java.net.URLEncoder;

class PermissionsCacheEntry implements Runnable {
    final PermissionsKey cacheKey;
    PermissionsSerializedResponse permissions;
    /**
     * Set by the manager after each download, whatever its outcome.
     */
    long lastValidateAttempt;
    /**
     * Stamped by validate on each lookup; rerunValidation compares it with twice the access
     * timeout to decide between refresh and eviction.
     */
    long lastAccessTime;

    final PermissionsManagerWebImpl manager;

    public PermissionsCacheEntry(PermissionsManagerWebImpl manager, PermissionsKey username) {
        this.manager = manager;
        cacheKey = username;
    }

    @Override
    public void run() {
        manager.rerunValidation(this);
    }

    /**
     * The username is always sent; each other key part is appended as a URL-encoded parameter only
     * when it is non-null. For example, user bob in group g1 with no customer or server gives
     * username=bob&probegroup=g1.
     */
    public String getPath() {
        return PermissionsManagerWebImpl.USERNAME_PARAM + "=" + URLEncoder.encode(cacheKey.username)
               + (cacheKey.probeGroup == null ? "" : "&" + PermissionsManagerWebImpl.PROBEGROUP_PARAM + "=" + URLEncoder.encode(cacheKey.probeGroup))
               + (cacheKey.customerName == null ? "" : "&" + PermissionsManagerWebImpl.CUSTOMER_PARAM + "=" + URLEncoder.encode(cacheKey.customerName))
               + (cacheKey.diagnosticsServerId == null ? "" : "&" + PermissionsManagerWebImpl.SERVER_PARAM + "=" + URLEncoder.encode(cacheKey.diagnosticsServerId));
    }

    @Override
    public String toString() {
        return "Revalidate permissions for "
               + (cacheKey.customerName == null ? "" : " (" + URLEncoder.encode(cacheKey.customerName) + ") ")
               + "user "
               + URLEncoder.encode(cacheKey.username)
               + (cacheKey.probeGroup == null ? "" : " in group " + PermissionsManagerWebImpl.PROBEGROUP_PARAM + "="
                                                     + URLEncoder.encode(cacheKey.probeGroup))
               + (cacheKey.diagnosticsServerId == null ? "" : " from server " + PermissionsManagerWebImpl.SERVER_PARAM + "="
                                                              + URLEncoder.encode(cacheKey.diagnosticsServerId)) + " (lastaccess "
               + (System.currentTimeMillis() - lastAccessTime) + "ms ago)";
    }
}
