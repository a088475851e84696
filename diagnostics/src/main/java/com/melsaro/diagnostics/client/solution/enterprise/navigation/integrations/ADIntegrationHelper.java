/*
 * Builds navigation for entry through the "trans_name" parameter. A non-empty transaction name
 * yields an LRNavigationContext for that name, and otherwise a plain NavigationContext. The entry
 * drill list is AD_ENTRY, followed by TRANSACTIONS_SCREEN when the name key is present. Both
 * public methods reject a null map with IllegalArgumentException and read the name through one
 * private lookup.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation.integrations;

import com.melsaro.diagnostics.client.solution.enterprise.navigation.IntegrationNavigationHelper;
import com.melsaro.diagnostics.client.solution.navigation.LRNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ADIntegrationHelper implements IntegrationNavigationHelper {

    public NavigationContext getNavigationContext(Map<String, String> params) {
        NavigationContext toReturn;
        if (null != params) {
            String txnName = getTransactionNameFromParams(params);
            // A name of "" counts as absent here, so a map holding "trans_name" mapped to "" gives
            // a plain NavigationContext.
            if ((null != txnName) && (txnName.length() > 0)) {
                toReturn = new LRNavigationContext(txnName);
            } else {
                toReturn = new NavigationContext();
            }
        } else {
            throw new IllegalArgumentException("Null params passed to ADIntegrationHelper");
        }
        return toReturn;
    }

    public List<Target> getEntryDrillTargets(Map<String, String> params) {
        List<Target> toReturn;
        if (null != params) {
            if (null != getTransactionNameFromParams(params)) {
                toReturn = Arrays.asList(getTopLevelTarget(), Target.TRANSACTIONS_SCREEN);
            } else {
                toReturn = Arrays.asList(getTopLevelTarget());
            }
        } else {
            throw new IllegalArgumentException("Null params passed to ADIntegrationHelper");
        }
        return toReturn;
    }

    public Target getTopLevelTarget() {
        return Target.AD_ENTRY;
    }
    
    /**
     * Returns null when params is null or has no "trans_name" entry; the value is returned as
     * stored, without trimming.
     */
    private String getTransactionNameFromParams(Map<String, String> params) {
        String txnName = null;
        if (null != params) {
            txnName = params.get("trans_name");
        }
        return txnName;
    }
}
