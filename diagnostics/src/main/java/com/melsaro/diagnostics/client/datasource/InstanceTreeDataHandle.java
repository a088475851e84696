/*
 * Builds a "tree" action request from a summary handle, extending the summary's path with an
 * instance selector for one type id and metric key. The summary handle creates it and sets its
 * granularity, time range and data source.
 */
package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;

import junit.framework.Assert;

public class InstanceTreeDataHandle extends EnterpriseServerDataHandle<ITreeNode> {
	private static final String ACTION = "tree";
	private String typeId;
	private String metricKey;
	
	InstanceTreeDataHandle(SummaryDataHandle parentDataHandle, String typeId, String metricKey) {
		super(parentDataHandle);
		
		this.typeId = typeId;
		this.metricKey = metricKey;
		
		setAction(ACTION);
	}
	
	/**
	 * Wraps a ready-made query; typeId and metricKey stay null here and no action is set.
	 */
	InstanceTreeDataHandle(String query) {
		super(query);
	}
	
	@Override
	protected String buildPath() {
		StringBuffer path = new StringBuffer(getPath());
		
		// With typeId "3" and metricKey "cpu", this appends
		// /instance[name='instance',id='3',type='cpu'] to the parent path.
		path.append("/instance[name='instance',id='");
		path.append(typeId);
		path.append("',type='");
		path.append(metricKey);
		path.append("']");
		
		return path.toString();
	}
	
	@TestingMethod
	@Override
	protected void validateForAllProbeGroups(String query) {
		// probe groups can be either:
		// equals(name,'...'), or name='...'
		int index = query.indexOf("/probegroup[equals(name,'");
		
		if (-1 == index) {
			index = query.indexOf("/probegroup[name='");
		}
		
		Assert.assertEquals("Expected to have some probegroup in the data handle. Query is: " + query,
				-1, index);
	}
}
