/*
 * A DirectClient subclass that adds nothing. Its single constructor passes the security manager,
 * queue manager and encoder factory map unchanged to DirectClient, so all behavior is inherited.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.net.InternalCommSecurityManager;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.DirectClient;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;

public class DirectClientProbeImpl extends DirectClient {

	public DirectClientProbeImpl(InternalCommSecurityManager communicationSecurityManager,
			IFlushableQueueManager windowedQueueManager, StreamEncoderFactoryMap streamEncoderFactoryMap) {

		super(communicationSecurityManager, windowedQueueManager, streamEncoderFactoryMap);
	}
}
