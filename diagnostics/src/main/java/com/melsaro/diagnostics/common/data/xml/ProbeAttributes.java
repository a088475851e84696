/*
 * Mutable holder for a probe's values read from the XML stream, including its server requests,
 * metrics and free-form infos. createProbeData builds a ProbeData on a HostData made from hostName
 * and systemGroupName and copies the non-empty application-server fields onto it as info entries.
 * The overload taking a symbol manager first replaces the host with whatever the manager's intern
 * returns.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.Ucmdb;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data object to hold attributes of a probe read from the stream.
 * 
 *
 */
public class ProbeAttributes
{
	public String name;
	public String hostName;
	public String type;
	public String systemGroupName;
	public String runId;

	public String appServerTopology; 
	public String appServerName;
	public String instanceName;
	public String appServerCmdbid;
	public String groupName;
	public String port;
	
	public ArrayList<ServerRequestAttributes> serverRequests;
	public ArrayList<MetricAttributes> metrics;
	/**
	 * Stays null until the first addInfo call.
	 */
	public Map<String, String> infos;
	public boolean isWebService=false;

	public List<MetricAttributes> getMetrics() { return metrics; }

	/**
	 * The request type is ignored; the answer is the isWebService flag for every type.
	 */
	public boolean isWebService(String requestType) { return isWebService; }

	public ProbeData createProbeData()
	{
		// The host here is a fresh object not passed through any symbol manager; its platform and
		// third argument are null.
		HostData hostData = new HostData(hostName, null, null, systemGroupName);
		ProbeData probeData = new ProbeData(name, type, hostData);
		setInfo(probeData);	
		return probeData;
	}

	public ProbeData createProbeData(ISymbolManager symbolManager)
	{
		HostData hostData = new HostData(hostName, null, null, systemGroupName);
		// The host is replaced with the instance intern returns before the probe is built, so the
		// probe refers to that instance.
		hostData = (HostData)symbolManager.intern(hostData);
		ProbeData probeData = new ProbeData(name, type, hostData);
		setInfo(probeData);
		return probeData;
	}

	private void setInfo(ProbeData probeData)
	{
		// Each field is copied only when StringHelper.isEmpty reports it non-empty; name, type,
		// runId and infos are not copied here.
		if(!StringHelper.isEmpty(appServerTopology))
			probeData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.app_server_topology.toString(), appServerTopology);

		if(!StringHelper.isEmpty(appServerCmdbid))
			probeData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, Ucmdb.CiType.application_server.toNIIKey(), appServerCmdbid);

		if(!StringHelper.isEmpty(groupName))
			probeData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.group_name.toString(), groupName);

		if(!StringHelper.isEmpty(instanceName))
			probeData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.instance_name.toString(), instanceName);

		if(!StringHelper.isEmpty(port))
		{
			probeData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.app_server_ports.toString(), port);	
		}
		if (!StringHelper.isEmpty(appServerName)) 
			probeData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.app_server_name.toString(), appServerName);
	}

	/**
	 * Returns a string representation of the Probe attributes read from the data stream.
	 */
	@Override
	public String toString()
	{
		return "ProbeAttributes: probeName=" + name + ", probeHostName=" + hostName + ", probeType=" + type + ", systemGroupName=" +systemGroupName + ", runId=" + runId;
	}

	public void addInfo(String name, String value)
	{
		if (infos == null)
		{
			infos = new HashMap<String, String>();
		}
		// A repeated name replaces the earlier value.
		infos.put(name, value);
	
	}
}
