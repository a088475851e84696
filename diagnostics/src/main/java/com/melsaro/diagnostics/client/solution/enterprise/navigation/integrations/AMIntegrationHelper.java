/*
 * Turns the parameter map of an incoming drill into a BACNavigationContext and an ordered list of
 * targets. The list always starts with AM_ENTRY, followed by whatever the private helpers pick.
 * drill_from chooses a branch, and within it drill_to and the name parameters choose the screens.
 * Values of drill_from and drill_to are matched ignoring case against the constants at the end of
 * the class. Most unmatched combinations log a severe message on Loggers.USER_INTERFACE and add an
 * empty list, so the result then holds AM_ENTRY only. A null map raises IllegalArgumentException
 * in both public methods.
 */
package com.melsaro.diagnostics.client.solution.enterprise.navigation.integrations;

import com.melsaro.diagnostics.client.solution.enterprise.navigation.IntegrationNavigationHelper;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AMIntegrationHelper implements IntegrationNavigationHelper {

    public NavigationContext getNavigationContext(Map<String, String> params) {
        if (null != params) {
            return new BACNavigationContext(params);
        }
        throw new IllegalArgumentException("Null params passed to AMIntegrationHelper");
    }

    public List<Target> getEntryDrillTargets(Map<String, String> params) {
        if (null != params) {
            List<Target> navigationTargets = new ArrayList<Target>();
            navigationTargets.add(getTopLevelTarget());
            // Example: drill_from "Dashboard", drill_to "layers" and probe_name "p1" give
            // [AM_ENTRY, PROBE_SUMMARY_SCREEN, LOAD_SCREEN].
            navigationTargets.addAll(getBACDrillEntryTargets(params));
            return navigationTargets;
        }
        throw new IllegalArgumentException("Null params passed to AMIntegrationHelper");
    }

    public Target getTopLevelTarget() {
        return Target.AM_ENTRY;
    }
    
    /**
     * Picks a branch from drill_from. Transaction breakdown and the three rum_ sources each map
     * straight to a single screen and ignore drill_to.
     */
    private List<Target> getBACDrillEntryTargets(Map<String, String> solutionParams) {
        String drillFrom = solutionParams.get("drill_from");
        String drillTo = solutionParams.get("drill_to");

        if (DRILL_FROM_DASHBOARD.equalsIgnoreCase(drillFrom)) {
            return getBACDashboardDrillTargets(solutionParams, drillTo);
        } else if (DRILL_FROM_KPI_OVER_TIME.equalsIgnoreCase(drillFrom)) {
            return getBACApplicationKPIDrillTargets(solutionParams, drillTo);
        } else if (DRILL_FROM_TRANSACTION_BREAKDOWN.equalsIgnoreCase(drillFrom)) {
            return Collections.<Target>singletonList(Target.TRANSACTIONS_SCREEN);
        } else if (DRILL_FROM_RUM_PAGE_SUMMARY.equalsIgnoreCase(drillFrom) ||
                   DRILL_FROM_RUM_PAGE_OVERTIME.equalsIgnoreCase(drillFrom) ||
                   DRILL_FROM_RUM_GLOBAL_STATISTICS.equalsIgnoreCase(drillFrom)) {
            return Collections.<Target>singletonList(Target.SERVER_REQUESTS_SCREEN);
        } else {
            // A missing drill_from is not treated as an error. equalsIgnoreCase(null) is false for
            // every constant, so control reaches this branch and returns an empty list without
            // logging.
            if (null != drillFrom) {
                Loggers.USER_INTERFACE.severe(new StringBuffer().append("Drill failed. Invalid drill_from of \"").append(
                    drillFrom).append("\"").toString());
            }
            return Collections.<Target>emptyList();
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: drill_to server_requests, then layers,
     * then transactions (or both trans_name and profile_name non-blank after trim), then
     * probe_name together with server_name, then probe_group_name. Example: no drill_to,
     * trans_name "Login", profile_name "  ", probe_name "p1" and server_name "s1" skip the
     * transactions test because the profile is blank, and yield PROBE_SUMMARY_SCREEN.
     */
    private List<Target> getBACDashboardDrillTargets(Map<String, String> solutionParams, String drillTo) {
        String transName = solutionParams.get("trans_name");
        String profileName = solutionParams.get("profile_name");
        String probeGroupName = solutionParams.get("probe_group_name");
        String probeName = solutionParams.get("probe_name");
        String serverName = solutionParams.get("server_name");

        if (DRILL_TO_SERVER_REQUESTS.equalsIgnoreCase(drillTo)) {
            return Collections.<Target>singletonList(Target.SERVER_REQUESTS_SCREEN);
        } else if (DRILL_TO_LAYERS.equalsIgnoreCase(drillTo)) {
            return getBACLayersDrillTarget(solutionParams);
        } else if (DRILL_TO_TRANSACTIONS.equalsIgnoreCase(drillTo) ||
                    ((transName != null) && (transName.trim().length() > 0) && ((profileName != null) && (profileName.trim()
                        .length() > 0)))) {
            return Collections.<Target>singletonList(Target.TRANSACTIONS_SCREEN);
        } else if (((null != probeName) && (probeName.trim().length() > 0)) &&
                   ((null != serverName) && (serverName.trim().length() > 0))) {
            return Collections.<Target>singletonList(Target.PROBE_SUMMARY_SCREEN);
        } else if ((null != probeGroupName) && (probeGroupName.trim().length() > 0)) {
            return Collections.<Target>singletonList(Target.PROBE_GROUP_SUMMARY_SCREEN);
        } else {
            Loggers.USER_INTERFACE.severe(
                    new StringBuffer().append("Drill failed. Not all parameters correctly specified: ").append(
                    solutionParams.toString()).toString());
            return Collections.<Target>emptyList();
        }
    }

    /**
     * Drills from kpi_over_time depend on drill_to alone, and "probe" leads to the virtual
     * machines screen. A null or unknown drill_to is logged and yields an empty list.
     */
    private List<Target> getBACApplicationKPIDrillTargets(Map<String, String> solutionParams, String drillTo) {
        if (DRILL_TO_TRANSACTIONS.equalsIgnoreCase(drillTo)) {
            return Collections.<Target>singletonList(Target.TRANSACTIONS_SCREEN);
        } else if (DRILL_TO_LAYERS.equalsIgnoreCase(drillTo)) {
            return getBACLayersDrillTarget(solutionParams);
        } else if (DRILL_TO_PROBE.equalsIgnoreCase(drillTo)) {
            return Collections.<Target>singletonList(Target.VIRTUAL_MACHINES_SCREEN);
        } else {
            Loggers.USER_INTERFACE.severe(new StringBuffer().append("Drill failed. Invalid drill_to of \"").append(drillTo).append("\"").toString());
            return Collections.<Target>emptyList();
        }
    }

    /**
     * Unlike the dashboard checks, these test only for presence, so an empty probe_name still
     * selects the probe screens. Precedence is probe_name, then probe_group_name, then the
     * transaction name. Each returns a summary or transactions screen followed by a detail screen.
     */
    private List<Target> getBACLayersDrillTarget(Map<String, String> solutionParams) {
        String probeName = solutionParams.get("probe_name");
        String probeGroupName = solutionParams.get("probe_group_name");
        String transName = solutionParams.get("trans_name");
        // trans_name0 is consulted only when trans_name is absent entirely.
        if (null == transName) {
            transName = solutionParams.get("trans_name0");
        }
        if (null != probeName) {
            return Arrays.asList(Target.PROBE_SUMMARY_SCREEN, Target.LOAD_SCREEN);
        } else if (null != probeGroupName) {
            return Arrays.asList(Target.PROBE_GROUP_SUMMARY_SCREEN, Target.LOAD_SCREEN);
        } else if (null != transName) {
            return Arrays.asList(Target.TRANSACTIONS_SCREEN, Target.LAYERS_SCREEN);
        } else {
            Loggers.USER_INTERFACE.severe(new StringBuffer().append("Drill failed. Not all parameters correctly specified: ").append(
                    solutionParams.toString()).toString());
            return Collections.<Target>emptyList();
        }
    }

    /**
     * Accepted drill_from values. They are compared with equalsIgnoreCase, so "Dashboard" and
     * "DASHBOARD" also match.
     */
    private static final String DRILL_FROM_DASHBOARD = "dashboard";
    private static final String DRILL_FROM_KPI_OVER_TIME = "kpi_over_time";
    private static final String DRILL_FROM_TRANSACTION_BREAKDOWN = "transaction_bdwn";
    private static final String DRILL_FROM_RUM_PAGE_SUMMARY = "rum_page_summary";
    private static final String DRILL_FROM_RUM_PAGE_OVERTIME = "rum_page_overtime";
    private static final String DRILL_FROM_RUM_GLOBAL_STATISTICS = "rum_global_statistics";

    /**
     * Accepted drill_to values, matched the same way; which of them a branch honours depends on
     * the drill_from branch.
     */
    private static final String DRILL_TO_TRANSACTIONS = "transactions";
    private static final String DRILL_TO_LAYERS = "layers";
    private static final String DRILL_TO_PROBE = "probe";
    private static final String DRILL_TO_SERVER_REQUESTS = "server_requests";    
}
