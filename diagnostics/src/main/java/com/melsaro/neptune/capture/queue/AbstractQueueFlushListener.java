/*
 * Constructing a subclass stores its log name and registers it with the given queue, which then
 * passes it every flush result.
 */
package com.melsaro.neptune.capture.queue;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IQueueFlushListener;

public abstract class AbstractQueueFlushListener implements IQueueFlushListener
{
	protected final String name;
	public AbstractQueueFlushListener(final IFlushableQueue flushableQueue, final String name)
	{
		this.name = name;
		flushableQueue.register(this);		
	}
}
