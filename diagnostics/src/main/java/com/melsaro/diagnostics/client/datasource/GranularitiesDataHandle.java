/*
 * Requests the set of granularities for a grouping through the "granularities" action, with no
 * granularity and an empty path; its test checks assert that the query names no probe group.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;

import java.util.Set;

import junit.framework.Assert;

public class GranularitiesDataHandle extends EnterpriseServerDataHandle<Set<IGranularityData>> {
	public GranularitiesDataHandle(GroupBy groupBy) {
		super(groupBy, null, "granularities");
	}

	/**
	 * Any granularity passed in is dropped, so the request keeps the null granularity given to the
	 * parent constructor.
	 */
	@Override
	public void setGranularity(IGranularityData granularity) {
		// do nothing
	}

	@Override
	public String buildPath() {
		// the path is always empty
		return "";
	}

	@Override
	public int getUpdateFrequency() {
		return 30 * 60; // 30 * 60 sec = 30 min = 1800 sec
	}
	
	@TestingMethod
	@Override
	protected void validateForAllProbeGroups(String query) {
		Assert.assertEquals("Should not have a probe group!",
				-1, query.indexOf("probegroup"));
	}

	@TestingMethod
	@Override
	public void validateForSpecificProbeGroup(String query, String probeGroup) {
		Assert.assertEquals("Should not have a probe group!",
				-1, query.indexOf("probegroup"));
	}	
}
