/*
 * Bridges probe lifecycle events to the aggregator's server communication, and also builds the
 * ProbeInfo objects those events carry. A ProbeInfo combines the identity fields of an event
 * channel probe detail with connection and run settings supplied by the caller. No state is kept
 * besides the communication reference, so the bookkeeping for registered proxied probes lives
 * entirely in that object.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.ec.api.IProbeLifeCycleListener;

/**
 * A listener to handle adding/removal of probes. Added and removed probes
 * are registered and unregistered with the server communication.
 * 
 * 
 */

public class ProbeInfoManager implements IProbeLifeCycleListener {

	/**
	 * This reference is the injected target of both lifecycle calls. It is final, so the listener
	 * stays bound to one communication instance for its whole life.
	 */
	@PicoReference
	final ProbeAggregatorServerCommunication serverCommunication;

	public ProbeInfoManager(
			ProbeAggregatorServerCommunication serverCommunication) {
		this.serverCommunication = serverCommunication;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsaro.diagnostics.ec.api.IProbeLifeCycleListener#addProbe(com.
	 * mercury.diagnostics.common.net.probeinfo.ProbeInfo)
	 */
	public void addProbe(ProbeInfo probeInfo) {
		serverCommunication.registerProxiedProbe(probeInfo);
	}

	public ProbeInfo createProbeInfo(EventChannel.ProbeDetail probeDetail,
			ProbeInfo.AddressDetector addressDetector, String probeIPs, int verifyPort,
			String runId, String dataPullingToken, PropertiesUtil prop) {
		// Identity fields are copied from the detail and connection settings from the parameters.
		// The false just before serviceName is fixed here, so callers cannot change it.
		return new ProbeInfo(probeDetail.probeId,
				probeDetail.probeType, probeDetail.probeGroup,
				probeDetail.systemGroup, probeDetail.version,
				probeDetail.registeredOID, probeDetail.hostName,
				addressDetector, probeIPs, verifyPort, runId, dataPullingToken,
				prop, false, probeDetail.serviceName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsaro.diagnostics.ec.api.IProbeLifeCycleListener#removeProbe(com
	 * .mercury.diagnostics.common.net.probeinfo.ProbeInfo)
	 */
	public void removeProbe(ProbeInfo probeInfo) {
		serverCommunication.unregisterProxiedProbe(probeInfo);
	}

}
