/*
 * Mutable holder for a monitor's values read from the XML stream. createMonitorData builds a
 * MonitorData, adds the category as group name when present, and makes sure the symbol manager's
 * reference copy of that monitor carries the current monitored target, notifying the manager only
 * when the target changed.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.node.MonitorData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.util.ArrayList;

/**
 * <p> Data object to hold attributes of a monitor read from the stream.  
 */
public class MonitorAttributes 
{
	public long time = 0L;
	public String type;
	public String name;
	public String collector;
	public String category;
	public String monitoredTarget;
	public ArrayList<MetricAttributes> metrics;

	public MonitorData createMonitorData(ISymbolManager symbolManager)
	{
		MonitorData monitorData = new MonitorData(name, type, collector);
		if(category != null && category.length() > 0) {
			monitorData.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.group_name, category);
		}
		
		// A missing or empty target becomes "UNKNOWN", and the field itself is overwritten, so
		// toString shows that value afterwards.
		if(monitoredTarget == null || monitoredTarget.length() == 0) {
			monitoredTarget = "UNKNOWN";
		}
		
		updateCachedMonitoredTarget(monitorData , monitoredTarget , symbolManager);
		
		return monitorData;
	}

	/**
	 * Synchronized on this MonitorAttributes object only, so calls through different instances for
	 * the same monitor are not serialized against each other.
	 */
	private synchronized void updateCachedMonitoredTarget(MonitorData monitorData, String monitoredTarget,ISymbolManager symbolManager){
		
		MonitorData referenceMonitorData = symbolManager.getReferenceNodeData(monitorData);
		
		String cachedMonitoredTarget = referenceMonitorData.getInfo("0", NIIKey.monitored_target);
		
		// infoUpdated runs only when the cached value was missing, empty or different, so
		// repeating the same target causes no update.
		if(cachedMonitoredTarget == null || cachedMonitoredTarget.length() == 0 || !cachedMonitoredTarget.equals(monitoredTarget)){
			referenceMonitorData.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.monitored_target, monitoredTarget);
			symbolManager.infoUpdated(referenceMonitorData);
		}
	}

	public boolean isValid()
	{
		boolean isInvalid = ((name == null) || (collector == null) || (type == null) ||
				(name.length() == 0) || (collector.length() == 0) || (type.length() == 0));
		if (isInvalid)
			return false;
		else
			return true;
	}
	
	@Override
	public String toString()
	{
		return "MonitorAttributes: name=" + name + ", type=" + type + ", collector=" + collector
		+ ", montitoredTarget=" + monitoredTarget + ", category=" + category;
	}
}
