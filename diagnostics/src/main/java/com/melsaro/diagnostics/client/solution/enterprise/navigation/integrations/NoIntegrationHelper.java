/*
 * Supplies navigation when no integration parameters apply: an empty NavigationContext and a
 * single entry target, STANDALONE_ENTRY.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation.integrations;

import com.melsaro.diagnostics.client.solution.enterprise.navigation.IntegrationNavigationHelper;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NoIntegrationHelper implements IntegrationNavigationHelper {

    /**
     * The map is never read, so unlike the other helpers this one accepts a null params map.
     */
    public NavigationContext getNavigationContext(Map<String, String> params) {
        return new NavigationContext();
    }

    public List<Target> getEntryDrillTargets(Map<String, String> params) {
        return Arrays.asList(getTopLevelTarget());
    }

    public Target getTopLevelTarget() {
        return Target.STANDALONE_ENTRY;
    }
}
