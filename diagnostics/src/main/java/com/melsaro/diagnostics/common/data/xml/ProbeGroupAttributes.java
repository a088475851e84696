/*
 * Collects the probes and monitors of one probe group read from the XML stream, plus the group
 * name used to build a ProbeGroupData.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;

import java.util.ArrayList;
import java.util.List;

public class ProbeGroupAttributes {

	/**
	 * The getters return these lists themselves, so changes made by callers affect this object.
	 */
	private final List<ProbeAttributes> probes = new ArrayList<ProbeAttributes>();
	
	private final List<MonitorAttributes> monitors = new ArrayList<MonitorAttributes>();
	
	private String probeGroupName;

	public ProbeGroupAttributes(){}
	
	public void addProbes(ProbeAttributes probe) {
		probes.add(probe);
	}

	public List<ProbeAttributes> getProbes() {
		return probes;
	}

	public void addMonitors(MonitorAttributes monitor) {
		monitors.add(monitor);
	}

	public List<MonitorAttributes> getMonitors() {
		return monitors;
	}

	public ProbeGroupData createProbeGroupData() {
		// The name is null unless setProbeGroupName ran first.
		return new ProbeGroupData(probeGroupName);
	}
	
	@Override
	public String toString()
	{
		return "ProbeGroupAttributes: probeGroupName=" + probeGroupName;
	}
	
	public String getProbeGroupName() {
		return probeGroupName;
	}

	public void setProbeGroupName(String probeGroupName) {
		this.probeGroupName = probeGroupName;
	}
}
