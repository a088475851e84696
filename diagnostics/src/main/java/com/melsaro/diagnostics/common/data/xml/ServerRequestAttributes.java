/*
 * Holds one server request record from a probe's XML stream, adding request fields to the shared
 * timed record fields, and converts it into graph node data. isValid accepts a record only when it
 * has a non-empty name and a positive count and value. The create methods each build one kind of
 * node or arc and return null when the fields they need are absent; the service variants always
 * return null.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.node.BizTxnPathData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.ProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.Ucmdb;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.List;

/**
 * ServerRequestAttributes represents the information about server request
 * parsed from collected statistics serialized to the XML data stream by
 * probes.   
 */
public class ServerRequestAttributes extends TimedRecordAttributes {

	public String uri;

	public String args;

	public String applicationName;

	public String appServerTopology;

	public long cpuTime;

	public long sumTimesSquared;

	public long timeouts;

	public long exceptions;

	public String type;

	public String cmdbid;
	
	public List<OutboundRequestAttributes> outboundRequests;
	
	public String probeTarget;
	public String serviceTarget;
	public String fragmentTarget;

	public String bizTxn;
	public String bizTxnTS;
		
	@Override
	public boolean isValid() {
		// For example, name "/login" with count 3 and value 0 is rejected, as is any record whose
		// name is null or empty.
		return ((this.name != null) && (this.name.length() > 0) && (this.count > 0) &&
				(this.value > 0));
	}
	
	public FragmentData createFragmentData()
	{
		FragmentData frag =  new FragmentData(name, uri, args, null, applicationName, null);
		
		// The topology info is set even when appServerTopology is null. The CMDB id is added only
		// when StringHelper.isEmpty reports that it is not empty.
		frag.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.app_server_topology.toString(),   appServerTopology);

		if (!StringHelper.isEmpty(cmdbid)) {
			frag.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, Ucmdb.CiType.application_server.toNIIKey(), cmdbid);
		}

		return frag;
	}

	public BizTxnPathData createBizTxnPathData(ProbeData endProbeData) {
		// No path node is built without a bizTxn value.
		if(null == bizTxn) {
			return null;
		}
		
		BizTxnPathData bizTxn = new BizTxnPathData(this.bizTxn);

		return bizTxn;
	}

	public ServiceData createServiceData() {
		return null;
	}
	
	public ServiceArcData createInboundServiceArcData(ServiceData serviceData) {
		return null;
	} 

	public ProbeArcData createProbeArcData(ProbeData probeData) {
		// An inbound probe arc needs both probeTarget and type; if either is null, the caller gets
		// null.
		return (null != probeTarget && null != type) ? (new InboundProbeArcData(probeData, probeTarget, type)) : null;
	}
	
	@Override
	public String toString() {
		return "ServerRequestAttributes: uri=" + uri + ", args="
				+ args + ", applicationName=" + applicationName + ", "
				+ "cpuTime=" + cpuTime + ", sumTimesSquared="
				+ sumTimesSquared + ", timeouts=" + timeouts + ", "
				+ "exceptions=" + exceptions + ", type=" + type + ", cmdbid=" + cmdbid + ", "
				+ "bizTxn=" + bizTxn + ", bizTxnTS=" + bizTxnTS + ". "
				+ super.toString();
	}
}
