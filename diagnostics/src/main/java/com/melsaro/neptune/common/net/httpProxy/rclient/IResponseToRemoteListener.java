package com.melsaro.neptune.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.ResponseToRemote;

import java.util.List;

/**
 * This interface presents a general API when listening to specific {@link ResponseToRemote} instances.
 */
public interface IResponseToRemoteListener {
	
	/**
	 * Called by the producer side; implementations may drop the response when full.
	 */
	public void receiveResponseToRemote(ResponseToRemote responseToRemote);

	/**
	 * Decodes every object carried by the response, failing as a whole on the first error.
	 */
	public List<Object> deserialize(ResponseToRemote responseToRemote) throws InterruptedException;
}
