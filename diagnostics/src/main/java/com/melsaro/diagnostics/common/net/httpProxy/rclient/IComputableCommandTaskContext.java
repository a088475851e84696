/*
 * Supplies a computable task with what it needs to build a reply: the flushable queue manager, the
 * online cache trace, a describer for progress and the stream encoder factories.
 */
package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.data.graph.IOnlineCacheTrace;
import com.melsaro.diagnostics.common.net.httpProxy.rserver.HasState;
import com.melsaro.diagnostics.common.stream.StreamEncoderFactoryMap;

public interface IComputableCommandTaskContext
{
	public IFlushableQueueManager getFlushableQueueManager();

	public IOnlineCacheTrace getOnlineCacheTrace();

	public HasState getDescriber();

	public StreamEncoderFactoryMap getStreamEncoderFactoryMap();
}
