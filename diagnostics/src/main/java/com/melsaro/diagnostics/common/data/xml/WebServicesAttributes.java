/*
 * Adds to a server request its namespace, service name, operation and app-server topology, and
 * turns that request into graph node data. createFragmentData caches the fragment it builds in
 * wsd. createServiceData reuses that fragment and builds it first if wsd is still null.
 */
package com.melsaro.diagnostics.common.data.xml;

import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.InboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WSServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

/**
 *
 * This class holds Web Service Server Request Attributes whereas ServerRequestAttributes holds the 
 * data related to its base type - ServerRequests. 
 *  
 */
public class WebServicesAttributes extends ServerRequestAttributes {

	public String namespace;
	public String wsName;
	public String wsOperation;
	public String appServerTopology;
	public WebServiceData wsd = null;
	
	@Override
	public boolean isValid(){
		// An empty namespace, wsName or wsOperation makes the request invalid, and the test reader
		// then logs and drops it.
		return super.isValid() 
		 && namespace.length() > 0 
		 && wsName.length() > 0 
		 && wsOperation.length() > 0;
	}
	
	@Override
	public FragmentData createFragmentData() {
		wsd = new WebServiceData(
								name, uri, args, null, applicationName, 
								wsName, wsOperation, namespace, null);
		
		// The topology is stored as info under the unspecified path key rather than passed to the
		// constructor.
		wsd.setInfo(NodeDataFactory.UNSPECIFIED_PATH_KEY, NIIKey.app_server_topology.toString(), appServerTopology);
		return wsd;
	}
	
	@Override
	public ServiceData createServiceData() {
	  if(null == wsd) {
		  createFragmentData(); //In case it has not been created as yet.
	  }
      return new WSServiceData(wsd);
    }
	
	@Override
	public ServiceArcData createInboundServiceArcData(ServiceData service){
		// A null service yields null instead of an arc.
		if (null == service) {
			return null;
		}
		return new InboundWSServiceArcData(service,
				this.serviceTarget, this.type);
	}
	
	@Override
	public String toString()
	{
		return "WebServiceAttributes: " + 
		"namespace=" + namespace + ", wsName=" + wsName + ", wsOperation=" + wsOperation + ". " + super.toString();
	}
}
