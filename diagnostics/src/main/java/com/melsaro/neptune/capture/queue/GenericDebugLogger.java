/*
 * Flush listener that registers itself with a queue on construction and logs one info line per
 * flush with the batch size and the lost-event count.
 */
package com.melsaro.neptune.capture.queue;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;

import java.util.List;

public class GenericDebugLogger extends AbstractQueueFlushListener
{
	public GenericDebugLogger(AbstractQueue queue, String name)
	{
		super(queue, name);
		LoggerManager.info("capture", name + " DebugLogger is starting");
	}

	/**
	 * Logs the size of each flush and the number of lost events.
	 */
	@Override
	public void receiveFlushResult(final IFlushableQueue queue,
			final List<Object> flushResult, final long lostEvents)
	{
		// Skipped flushes still log a line, since AbstractQueue passes them an empty list with 0
		// lost events.
		if (flushResult != null)
		{
			LoggerManager.info("capture", name + "Queue flushing "
					+ flushResult.size() + " of messages with " + lostEvents
					+ " lostEvents");
		}
	}
}
