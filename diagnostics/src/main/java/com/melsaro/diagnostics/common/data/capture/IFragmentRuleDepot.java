/*
 * Finds the fragment rule manager for a probe, given its grouping scheme and probe group data.
 */
package com.melsaro.diagnostics.common.data.capture;

import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

public interface IFragmentRuleDepot
{
    IFragmentRuleManager findRulesForProbe(GroupBy scheme, ProbeGroupData groupData, ProbeData probe);
}
