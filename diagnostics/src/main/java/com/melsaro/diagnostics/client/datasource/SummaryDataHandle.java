package com.melsaro.diagnostics.client.datasource;

import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.meta.INodeMetaDataItem;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.TreeData;

import java.io.IOException;
import java.util.Set;

import junit.framework.Assert;

/**
 * Summary handle that is the root for drill downs and derived handles, passing its data source and
 * time range to them.
 */
public class SummaryDataHandle extends EnterpriseServerDataHandle<Set<Summary>> {
	protected static final String ACTION = "summary";

	SummaryDataHandle(GroupBy groupBy, IGranularityData granularity) {
		super(groupBy, granularity, ACTION);
	}
	
	/**
	 * Unlike the SummaryDataHandle overload, this one copies neither data source nor times.
	 */
	SummaryDataHandle(SummarySetDataHandle parentDataHandle, FilterSet filterSet) {
		super(parentDataHandle);
		this.filterSet = filterSet;
	}
	
	/**
	 * Copies data source, start and end time from the parent so the derived summary covers the
	 * same range.
	 */
	public SummaryDataHandle(SummaryDataHandle parentDataHandle, FilterSet filterSet) {
		super(parentDataHandle);
		this.dataSource = parentDataHandle.dataSource;
		setStartTime(parentDataHandle.getStartTime());
		setEndTime(parentDataHandle.getEndTime());
		
		this.filterSet = filterSet;
	}
	
	/**
	 * Creates a DataHandle from a query and sets the given groupBy on it.
	 * 
	 * @param query The query for the new SummaryHandle.
	 * @param groupBy The groupBy to set on the new handle.
	 */
	SummaryDataHandle(String query, GroupBy groupBy) {
		// groupBy is set after super(query) so it takes the place of anything the query gave.
		super(query);
		setGroupBy(groupBy);
	}
		
	/**
	 * Returns a SummarySetDataHandle with the same data source, start time, end time and local
	 * server id as this DataHandle.  
	 * 
	 * @param type
	 */
	public SummarySetDataHandle drillDown(DataHandleFactory.DataHandleType type) {
		// build query
		getQuery();

		// getQuery above builds this handle's query first, so the child sees its finished path and
		// parameters.
		SummarySetDataHandle drillDownHandle = new SummarySetDataHandle(this, type);
		initializeDataHandle(drillDownHandle);
		// The local server id goes along so the drill down targets the same server.
		drillDownHandle.setLocalServerId(getLocalServerId());
		
		return drillDownHandle;
	}
	
	public SummarySetDataHandle drillDown( DataHandleFactory.DataHandleType type, FilterSet filterSet ) {
		// The filter applies to the drilled down set, not to this handle.
		SummarySetDataHandle drillDownHandle = drillDown(type);
		drillDownHandle.deriveSummarySetDataHandle(filterSet);
		return drillDownHandle;
	}

	public SummaryDataHandle drillDownAndDerive( DataHandleFactory.DataHandleType queryType,
			EntityKey summaryKey) {
		// Drill down into the Level of the requested type
		SummarySetDataHandle ssdh = drillDown(queryType);
		// Derive a new summary data handle for this summaryKey
		return ssdh
				.deriveSummaryDataHandleFromSummaryKey(summaryKey);
	}

	/**
	 * Creates a ThresholdDataHandle with this handle's data source.
	 * 
	 * @param threshold
	 * @param metric
	 */
	public ThresholdDataHandle createThresholdDataHandle(double threshold, Metric metric) {
		// build query
		getQuery();
		
		// Every create method calls getQuery first so the new handle sees this handle's built
		// query.
		ThresholdDataHandle dataHandle = new ThresholdDataHandle(this, threshold, metric);
		// Only the data source is copied here; times are not, unlike initializeDataHandle.
		dataHandle.setDataSource(dataSource);
		
		return dataHandle;
	}
	
	/**
	 * Creates a SetMetaDataHandle with this handle's data source.
	 * 
	 * @param nodeMetaData
	 * @throws IOException 
	 */
	public SetMetaDataHandle createSetMetaDataHandle(NodeMetaData nodeMetaData) throws IOException {
		// build query
		getQuery();
		
		SetMetaDataHandle dataHandle = new SetMetaDataHandle(this, nodeMetaData);
		dataHandle.setDataSource(dataSource);
		
		return dataHandle;
	}
	
	/**
	 * Creates a GetMetaDataHandle with this handle's data source.
	 */
	public GetMetaDataHandle createGetMetaDataHandle() {
		// build query
		getQuery();
		
		GetMetaDataHandle dataHandle = new GetMetaDataHandle(this);
		dataHandle.setDataSource(dataSource);
		
		return dataHandle;
	}
	
	public DeleteMetaDataHandle createDeleteMetaDataHandle(INodeMetaDataItem.Type type) {
		// build query
		getQuery();
		
		DeleteMetaDataHandle dataHandle = new DeleteMetaDataHandle(this, type);
		dataHandle.setDataSource(dataSource);
		
		return dataHandle;
	}
	
	public GetAlertEventsHandle createGetAlertEventsHandle() {
		// build query
		getQuery();
		
		GetAlertEventsHandle dataHandle = new GetAlertEventsHandle(this);
		dataHandle.setDataSource(dataSource);
		
		return dataHandle;
	}
	
	public TrendDataHandle createTrendDataHandle(Metric metric) {
		// build query
		getQuery();
		
		TrendDataHandle dataHandle = new TrendDataHandle(this, metric);
		initializeDataHandle(dataHandle);
		
		return dataHandle;
	}
	
	/**
	 * Request an instance tree to be displayed for a data point of this store.
	 * 
	 * @param treeSummary The data point for which the tree should be displayed; can not be
	 * <code>null</code>
	 */
	public InstanceTreeDataHandle createInstanceTreeDataHandle(TreeSummary treeSummary) {
		// build query
		getQuery();
		
		// Assumes the summary carries TreeData; anything else throws ClassCastException.
		TreeData treeData = (TreeData) treeSummary.getData();
		// The byte type id is sent as its decimal text, for example "5".
		String type = Byte.toString(treeData.getTypeId());
		String metricKey = treeData.getType().getKey();
		
		InstanceTreeDataHandle dataHandle = new InstanceTreeDataHandle(this, type, metricKey);
		// The point's own granularity replaces the inherited one.
		dataHandle.setGranularity(treeSummary.getGranularityData());
		initializeDataHandle(dataHandle);
		
		// Start and end both equal the bucket time, so the tree covers only that single bucket,
		// overriding the range copied by initializeDataHandle.
		String time = Long.toString(treeSummary.getBucketTime());
		dataHandle.setStartTime(time);
		dataHandle.setEndTime(time);

		return dataHandle;
	}
	
	private EnterpriseServerDataHandle initializeDataHandle(EnterpriseServerDataHandle dataHandle) {
		// A null handle is returned as is.
		if (dataHandle != null) {
			dataHandle.setDataSource(dataSource);			
			
			// Times are copied only when set, so the child's own values stay otherwise.
			if (getStartTime() != null) {
				dataHandle.setStartTime(getStartTime());
			}
			if (getEndTime() != null) {
				dataHandle.setEndTime(getEndTime());
			}
		}

		return dataHandle;
	}
	
	@Override
	protected String buildPath() {
		StringBuffer path = new StringBuffer();
		path.append(getPath());
		
		appendPathParameters(path);
		
		return path.toString();
	}
	
	@TestingMethod
	public void validateDataHandleQuery(IGranularityData expectedGranularity,
			ProbeGroupData expectedProbeGroup) {
		String query = toString();
		
		// The action value runs from after "action=" to the next '&', so the action must not be
		// the last parameter.
		int actionStringIndex = query.indexOf("action=");
		Assert.assertTrue("Should have had an action! Query is: " + query,
				-1 != actionStringIndex);
		
		actionStringIndex += "action=".length();
		int endIndex = query.indexOf('&', actionStringIndex);
		Assert.assertTrue("Action parameter is not terminated! Query is: " + query,
				-1 != endIndex);
		String action = query.substring(actionStringIndex, endIndex);
		
		Assert.assertEquals("Data handle should have been for summary! Query is: " + getQuery(),
				ACTION, action);
		
		super.validateDataHandleQuery(expectedGranularity, expectedProbeGroup);
	}
	
	@TestingMethod
	protected void validateForAllProbeGroups(String query) {		
		// probe groups can be either:
		// equals(name,'...'), or name='...'
		int index = query.indexOf("/probegroup[equals(name,'");
		
		// Accepts either probe group syntax before checking.
		if (-1 == index) {
			index = query.indexOf("/probegroup[name='");
		}
		
		// For all probe groups the query must carry no probe group name at all.
		Assert.assertEquals("Didn't expect to have a probegroup name in the data handle. Query is: " +
				query, -1, index);
	}
}
