package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.TimeRangeRecord;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMonitoringProfileControl;

/**
 * Context for thread's child cache structure.
 * 
 * It can be default (& simple) context, where the same children are enabled for
 * every host or deployment, where different children are enabled dependently on
 * a profile.
 * 
 * 
 */
abstract public class ProbeCacheContext extends
		AggregateTreeNode.DefaultAggregationContext implements
		IAggregationContext.IAggregationListener, DynamicPropertiesUtil.Listener {

	/**
	 * Arrays are per instance; setAdditionalListener overwrites slot 1 of ADDITIONAL_LISTENERS in
	 * place, so a caller holding the array from getAggregationListeners sees the change.
	 */
	protected IAggregationContext.IAggregationListener[] DEFAULT_LISTENERS = { this };
	protected IAggregationContext.IAggregationListener[] ADDITIONAL_LISTENERS = {
			this, null };
	protected IAggregationContext.IAggregationListener[] listeners = DEFAULT_LISTENERS;

	private long timestamp;
	private int dataRetention;

	/**
	 * @param profileControl
	 * @param properties
	 */
	public ProbeCacheContext(IMonitoringProfileControl profileControl,
			PropertiesUtil properties) {
		// Retention is kept in whole seconds; the default 60000 ms gives 60.
		dataRetention = (int) properties.getTimeDurationProperty(
				"cache.data.retention",
				60000L) / 1000;
		// Assumes the passed properties are a DynamicPropertiesUtil; otherwise the cast throws
		// ClassCastException. The 30 is passed to the profile control as given.
		profileControl.addListenerForProperties(
				(DynamicPropertiesUtil) properties, this,
				30);
	}

	/**
	 * Nothing to do when properties are scanned.
	 */
	@Override
	public void propertiesScanned(@SuppressWarnings("unused") DynamicPropertiesUtil p) {
		// do nothing
	}

	/**
	 * re-calculates data retention
	 */
	@Override
	public void propertiesChanged(DynamicPropertiesUtil properties) {
		// The current retention converted back to milliseconds is the fallback, so removing the
		// property leaves retention as it was.
		int newDataRetention = (int) properties.getTimeDurationProperty(
				"cache.data.retention", dataRetention * 1000) / 1000;
		if (newDataRetention != dataRetention) {
			dataRetention = newDataRetention;
			LoggerManager.info(getClass(), "Cache data retention changed to: "
					+ dataRetention + " seconds.");
		}
	}

	/**
	 * @param timestamp
	 */
	public void setAggregationTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.data.graph.IAggregationContext#
	 * getAggregationTimestamp()
	 */
	public long getAggregationTimestamp() {
		return timestamp;
	}

	/**
	 * @return current value of data retention
	 */
	public int getDataRetention() {
		return dataRetention;
	}

	/**
	 * A node is stale once its tick count times staleCheckFrequency exceeds the retention in
	 * seconds. Example: with retention 60 and frequency 10, it is deleted at the seventh check
	 * after data stops, when 7 ticks give 70. A node without a record is never deleted here.
	 */
	protected boolean shouldDelete(INode node, boolean tickIncrementAllowed,
			int staleCheckFrequency) {
		IRecord record = node.getRecord();
		if (null != record) {
			byte time = node.timeSinceLastData();
			// the stale-check ticks since the last data, scaled by the
			// check frequency, are compared with the data retention; a byte
			// tick count that has reached its maximum also counts as stale
			if ((time * staleCheckFrequency) > getDataRetention()
					|| time == Byte.MAX_VALUE) {
				return true;
			}
			// The tick count is a byte, so the node is treated as stale at 127 before an
			// increment could wrap it to negative.
			if (tickIncrementAllowed) {
				++time;
				node.setTimeSinceLastData(time);
			}
		}
		return false;
	}

    /**
     * Only TimeRangeRecord records adjust the stale time; any other record, or none, returns
     * staleTime unchanged.
     */
    public long checkForStale(INode node, long staleTime)
    {
        IRecord record = node.getRecord();
        if(record instanceof TimeRangeRecord)
        {
            return ((TimeRangeRecord)record).adjustTimes(staleTime);
        }

        return staleTime;
    }

	/**
	 * Reset node data
	 * 
	 * @param node
	 */
	public final void resetNode(INode node) {
		IRecord record = node.getRecord();
		if (null != record) {
			_resetRecord(record);
		}
	}

	protected void _resetRecord(IRecord record) {
		record.reset();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsaro.diagnostics.common.data.graph.IAggregationContext
	 * #getAggregationListeners ()
	 */
	 @Override
	public IAggregationContext.IAggregationListener[] getAggregationListeners() {
		return listeners;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsaro.diagnostics.common.data.graph.IAggregationContext#postAggregation
	 * (com.melsaro.diagnostics.common.data.graph.IAggregationContext,
	 * com.melsaro.diagnostics.common.data.graph.ITreeNode,
	 * com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode)
	 */
	@Override
	public void postAggregation(IAggregationContext context,
			@SuppressWarnings("unused") ITreeNode sourceNode,
			IAggregateTreeNode tarNode) {
		// New data resets the stale tick count that shouldDelete compares against retention.
		tarNode.setTimeSinceLastData((byte) 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsaro.diagnostics.common.data.graph.IAggregationContext
	 * #preAggregation (com.melsaro.diagnostics.common.data.graph.IAggregationContext,
	 * com.melsaro.diagnostics.common.data.graph.ITreeNode,
	 * com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode)
	 */
	@Override
	public void preAggregation(IAggregationContext context,
			ITreeNode sourceNode, IAggregateTreeNode tarNode) {
		// do nothing
	}

	/**
	 * set aggregation listener which should be added to default listeners
	 * 
	 * @param additionalListener
	 */
	public void setAdditionalListener(
			IAggregationContext.IAggregationListener additionalListener) {
		// Null removes the extra listener and falls back to the single-entry default array.
		if (additionalListener != null) {
			ADDITIONAL_LISTENERS[1] = additionalListener;
			listeners = ADDITIONAL_LISTENERS;
		} else {
			ADDITIONAL_LISTENERS[1] = null;
			listeners = DEFAULT_LISTENERS;
		}
	}

}
