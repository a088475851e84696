package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.net.SerializedDataTransporter;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;

import junit.framework.Assert;

/**
 * Sends serialized node metadata with the "set_meta" action, reusing the parent summary's path and
 * naming the node by the current granularity.
 */
public class SetMetaDataHandle extends EnterpriseServerDataHandle<Boolean> {
	private static final String ACTION = "set_meta";
	
	private final String encodedMetaData;
	
	SetMetaDataHandle(SummaryDataHandle parentDataHandle, NodeMetaData nodeMetaData) throws IOException {
		super(parentDataHandle);
		
		// Serialized once at construction, so later changes to nodeMetaData are not sent; a
		// serialization failure surfaces as IOException.
		encodedMetaData = SerializedDataTransporter.serializeAndEncode(nodeMetaData);
	}
	
	public String getAction() {
		return ACTION;
	}
	
	@Override
	protected String buildActionParams() {
		// For granularity name A the params read name='A',metadata='...' with the encoded metadata
		// inside the last quotes; the name first passes through StringHelper.escape with a pattern
		// for =, ' and ".
		String actionParams = new StringBuffer().append("name='")
				.append(StringHelper.escape(getGranularity().getName(), "[='\"]"))
				.append("'").toString();
		actionParams = new StringBuffer().append(actionParams).append(",metadata='").
				append(encodedMetaData).append("'").toString();
		
		return actionParams;
	}
	
	@Override
	protected String buildPath() {		
		return getPath();
	}
	
	@TestingMethod
	@Override
	protected void validateForAllProbeGroups(String query) {
		Assert.assertTrue(false);
	}
}
