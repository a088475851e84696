/*
 * Flush listener that registers itself with a queue on construction, then logs each flush's size
 * and lost-event count followed by every flushed object. The queue's isKnownObject decides, object
 * by object, between an info line and a warning that also names the object's class.
 */
package com.melsaro.neptune.capture.queue;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;

import java.util.List;

public class GenericVerboseLogger extends AbstractQueueFlushListener
{
	public GenericVerboseLogger(IFlushableQueue queue, String name)
	{
		super(queue, name);
		LoggerManager.info("capture", name + " VerboseLogger is starting");
	}

	/**
	 * Logs each flush and every flushed message; objects the queue doesn't know are logged as warnings.
	 */
	@Override
	public void receiveFlushResult(final IFlushableQueue queue, final List<Object> flushResult, final long lostEvents)
	{
		if (flushResult != null)
		{
			LoggerManager.info("capture", name + "VerboseLogger flushing " + flushResult.size() + " of messages with " + lostEvents + " lostEvents");
			for (Object object : flushResult)
			{
				// Asks the flushing queue rather than checking a fixed type, so the same logger
				// serves LogTraceQueue and MetricsQueue alike.
				if (queue.isKnownObject(object))
				{
					LoggerManager.info("capture", name + " VerboseLogger received message " + object.toString());
				}
				else
				{
					LoggerManager.warning("capture", name + "VerboseLogger received unknown object : " + object.toString() + "[" + object.getClass() + "]");
				}

			}
		}
	}
}
