package com.melsaro.neptune.capture.queue;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IQueueFlushListener;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.util.NonLockingCyclicBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Bounded per-probe queue that hands out packets on flush and counts messages it had to drop.
 */
public abstract class AbstractQueue extends AbstractModuleObject implements IMetricProvider, IFlushableQueue
{
	protected final int queueSize;
	protected final int queueMinSize;
	protected final int queueMaxSize;
	protected final int packetSize;
	protected final int packetMinSize;
	protected final int packetMaxSize;
	protected final int minSizeToFlush;
	protected final IFlushableQueue.FlushableQueueName qName;
	protected final NonLockingCyclicBuffer<Object> queue;
	protected boolean previousEffectiveFlush = true;
	protected long lostEvents = 0;
	// Used to compute the lost events since previous flush
	protected long LostEventsAfterPreviousEffectiveFlush;
	// Used to accurately get the number of lost events since previous flush.
	protected long LostEventsAfterCurrentEffectiveFlush = 0;
	protected final List<IQueueFlushListener> queueFlushListeners;

	public AbstractQueue(final PropertiesUtil properties, final IFlushableQueue.FlushableQueueName qName, final String probeId)
	{
		// queueMaxSize shouldn't be less than queueMinSize but just in case...

		this.queueMinSize = getQueueMinSize(properties);
		// Ensures the min-max clamp below can't produce a size under queueMinSize.
		this.queueMaxSize = Math.max(getQueueMaxSize(properties), queueMinSize);
		final int queueSizeProps = properties.getProperty(getQueueSizePropertyName(), 500);
		// Defaults to 500, kept between the minimum and maximum sizes.
		this.queueSize = Math.min(Math.max(queueMinSize, queueSizeProps), queueMaxSize);
		this.packetMinSize = getPacketMinSize(properties);
		// packetMaxSize can't exceed queueSize
		this.packetMaxSize = Math.min(getPacketMaxSize(properties), queueSize);
		// packetSize shouldn't exceed queueSize but just in case...
		final int packetSizeProps = properties.getProperty(getPacketSizePropertyName(), 200);
		// Example for log trace defaults: queue 500, packet range 100 to 1000 capped to 500,
		// property 200 gives 200.
		this.packetSize = Math.min(Math.max(packetMinSize, packetSizeProps), packetMaxSize);
		// minSizeToFlush can't be greater than packetSize
		// (otherwise the queue will never be flushed)
		final int minSizeToFlushProps = properties.getProperty(getMinSizeToFlushPropertyName(), packetSize);
		// Defaults to packetSize when unset; no lower bound, so zero or negative means the size
		// check in flush never holds back.
		minSizeToFlush = Math.min(minSizeToFlushProps, packetSize);
		// The buffer is sized once here; later property changes don't resize it.
		queue = new NonLockingCyclicBuffer<Object>(queueSize);
		queueFlushListeners = new ArrayList<IQueueFlushListener>();
		this.qName = qName;
		LoggerManager.info("capture", qName+": Queue size is "+queueSize+" (set property "+getQueueSizePropertyName()+" to change, "+queueMinSize+" minimum, "+queueMaxSize+" maximum)");
		LoggerManager.info("capture", qName+": Packet size is "+packetSize+" (set property "+getPacketSizePropertyName()+" to change, "+packetMinSize+" minimum, "+packetMaxSize+" maximum)");
		LoggerManager.info("capture", qName+": Queue min event count to flush is "+minSizeToFlush+" (set property "+getMinSizeToFlushPropertyName()+" to change, maximum is packet size)");
		
		// Verbose wins when both loggers are enabled; the logger registers itself as a flush
		// listener in its constructor, so its reference isn't kept.
		if (properties.getProperty(getVerboseLoggerPropertyName(), false))
		{
			// Dummy call, will use the flushableQueue.register(queueFlushListener)
			new GenericVerboseLogger(this, qName+"-"+probeId);
			
		}
		else if (properties.getProperty(getDebugLoggerPropertyName(), false))
		{
			// Dummy call, will use the flushableQueue.register(queueFlushListener)
			new GenericDebugLogger(this, qName+"-"+probeId);
		}
	}
	
	public String getMetricProviderName()
	{
		// Metric Providers should have a unique Name (for instance when printing metrics).
		return qName.name();
	}
	
	public IFlushableQueue.FlushableQueueName getName()
	{
		return qName;
	}

	/**
	 * Adds a message to the queue.
	 * Returns 0 and counts the message as lost when the queue doesn't take it.
	 */
	@Override
	public int add(Object message)
	{
		// Zero from the buffer means the message was not taken, for example when full.
		int added = queue.add(message);
		if (added == 0)
		{
			// Never reset; flush takes differences of this running total.
			lostEvents++;
		}
		return added;
	}

	@Override
	public int addAll(final Collection<Object> messages)
	{
		int added = 0;
		for(Object message:messages)
		{
			// Continues after a rejected message, so the result can be less than messages.size().
			added += add(message);
		}
		return added;
	}
	
	/**
	 * Returns an empty list if the previous flush was effective and the queue holds fewer
	 * than minSizeToFlush elements; otherwise removes and returns up to packetSize elements.
	 */
	public List<Object> flush()
	{
		int queueSize = queue.size();
		// A small queue is held back only once; the next flush sends whatever is present, so small
		// batches wait at most one extra flush.
		if (previousEffectiveFlush && queueSize < minSizeToFlush)
		{
			previousEffectiveFlush = false;
			// Listeners are told about skipped flushes too, with an empty list and zero lost
			// events.
			notifyFlushListeners(Collections.emptyList(), 0);
			return Collections.emptyList();
		}
		
		previousEffectiveFlush = true;
		// Snapshots of the running total let the difference give drops since the previous
		// effective flush, without resetting lostEvents.
		LostEventsAfterPreviousEffectiveFlush = LostEventsAfterCurrentEffectiveFlush;
		LostEventsAfterCurrentEffectiveFlush = lostEvents;

		// Capacity is a hint; at most packetSize elements are taken.
		List<Object> rVal = new ArrayList<Object>(queueSize);
		Object mc;
		for(int i = 0 ; i < packetSize ; i++) {
			mc = queue.remove();
			if (mc != null) {
				// Adds the queued element in rVal
				rVal.add(mc);
			}
			else {
				// Queue is empty
				break;
			}
		}
		// lostEvents keeps the amount of events lost since the beginning and is never reset;
		// the count between effective flushes is computed in getLostEventsBetweenEffectiveFlush().
		notifyFlushListeners(rVal, getLostEventsBetweenEffectiveFlush());
		return rVal;
	}
	
	public long getLostEventsBetweenEffectiveFlush()
	{
		// Example: totals 5 then 12 at two effective flushes report 7.
		return LostEventsAfterCurrentEffectiveFlush - LostEventsAfterPreviousEffectiveFlush;
	}

	@Override
	public void register(IQueueFlushListener queueFlushListener)
	{
		// Listeners are never removed, and the list isn't synchronized.
		queueFlushListeners.add(queueFlushListener);
	}
	
	protected void notifyFlushListeners(final List<Object> flushResult, long lostEvents)
	{
		for(IQueueFlushListener queueFlushListener : queueFlushListeners)
		{
			queueFlushListener.receiveFlushResult(this, flushResult, lostEvents);
		}
	}

	// Properties names
	protected abstract String getQueueSizePropertyName();
	protected abstract int getQueueMaxSize(final PropertiesUtil properties);
	protected abstract int getQueueMinSize(final PropertiesUtil properties);
	protected abstract String getPacketSizePropertyName();
	protected abstract int getPacketMinSize(final PropertiesUtil properties);
	protected abstract int getPacketMaxSize(final PropertiesUtil properties);
	protected abstract String getMinSizeToFlushPropertyName();
	protected abstract String getVerboseLoggerPropertyName();
	protected abstract String getDebugLoggerPropertyName();
}
