/*
 * Mutable holder for a host's values read from the XML stream; createHostData turns them into a
 * HostData node and attaches MAC addresses, CMDB id and address as info entries under the
 * unspecified path key.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.Ucmdb;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.ArrayList;

/**
 * Data object to hold attributes of the host read from the stream.
 * 
 */
public class HostAttributes
{
	public String name;
	public String platform;
	public String systemGroupName;
	public String macAddresses;
	public String cmdbid;
	public String address;
	public ArrayList<MetricAttributes> metrics;
	public String timeAttr;

	public String getTime() { return timeAttr; }
	

	public long getLongTime() 
	{ 
		try 
		{
			// Null or non-numeric time text gives 0.
			return Long.parseLong(timeAttr);
		} 
		catch(NumberFormatException nfe) 
		{
			return 0L;
		} 
	}

	public HostData createHostData()
	{
		HostData hostData = new HostData(name, platform, null, systemGroupName);
		// MAC addresses are attached even when null or empty, unlike the CMDB id and address
		// below, which are added only when non-empty.
		hostData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.mac.toString(), macAddresses);
		if(!StringHelper.isEmpty(cmdbid))
		{
			hostData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, Ucmdb.CiType.host_node.toNIIKey(), cmdbid);
		}
		if(!StringHelper.isEmpty(address))
		{
			hostData.setInfo( NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.address.toString(), address);
		}
		return hostData;
	}
	
	/**
	 * Returns the Host attributes in String format.
	 */
	@Override
	public String toString()
	{
		return "HostAttributes: hostname=" + name + ", platform=" + platform + ", systemGroup=" 
				+ systemGroupName  + ", macAddresses=" + macAddresses + ", cmdbid=" + cmdbid;
	}
}
