/*
 * Lazily builds and caches one flushable queue per probe id and queue name. getFlushableQueue
 * finds or creates the probe's SubQueueManager, which in turn finds or creates the queue through
 * createFlushableQueue using the shared properties. Lookups for a single name or for every queue
 * only walk existing entries and never create anything. Both levels use plain HashMaps without
 * locking.
 */
package com.melsaro.neptune.capture.queue;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.neptune.capture.callprofile.ActiveIntegrationQueue;
import com.melsaro.neptune.capture.callprofile.CrossVMQueue;
import com.melsaro.neptune.capture.callprofile.MobileIntegrationQueue;
import com.melsaro.neptune.capture.callprofile.SelectedCallProfileQueue;
import com.melsaro.neptune.capture.logtrace.LogTraceQueue;
import com.melsaro.neptune.capture.metrics.MetricsQueue;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class FlushableQueueManager implements IFlushableQueueManager
{

	Map<String, SubQueueManager> subManagersForProbes;
	PropertiesUtil properties;

	public class SubQueueManager
	{
		/**
		 * Holds at most one queue per name for this probe, since a queue is only created when its
		 * name is absent.
		 */
		Map<IFlushableQueue.FlushableQueueName, IFlushableQueue> queuesPerType;
		String probeId;
		
		public SubQueueManager(String probeId)
		{
			queuesPerType = new HashMap<IFlushableQueue.FlushableQueueName, IFlushableQueue>();
			this.probeId = probeId;
		}
		
		public IFlushableQueue getFlushableQueue(final IFlushableQueue.FlushableQueueName qName, boolean createIfNonExistent)
		{
			IFlushableQueue queue = queuesPerType.get(qName);
	
			// With createIfNonExistent false a missing queue comes back as null, which
			// getFlushableQueues filters out.
			if(null == queue && createIfNonExistent)
			{
				queue = createFlushableQueue(qName,probeId);
				queuesPerType.put(qName, queue);
			}
			return queue;
		}

		public Collection<IFlushableQueue> getAllFlushableQueues()
		{
			// Returns the map's live values view, not a copy.
			return queuesPerType.values();
		}

	}

	public FlushableQueueManager(final PropertiesUtil properties)
	{
		subManagersForProbes = new HashMap<String,SubQueueManager>();
		this.properties = properties;
	}

	@Override
	public IFlushableQueue getFlushableQueue(final IFlushableQueue.FlushableQueueName qName, String probeId)
	{
		SubQueueManager subManager = subManagersForProbes.get(probeId);
		// The first request for an unseen probe id, including null since HashMap accepts it,
		// creates that probe's SubQueueManager.
		if(null == subManager)
		{
			subManager = new SubQueueManager(probeId);
			subManagersForProbes.put(probeId, subManager);
		}
		return subManager.getFlushableQueue(qName,true);
	}

	public Collection<IFlushableQueue> getFlushableQueues(final IFlushableQueue.FlushableQueueName qName)
	{
		Collection<IFlushableQueue> c = new LinkedList<IFlushableQueue>();
		for(SubQueueManager sqm : subManagersForProbes.values())
		{
			// Passes false so that listing queues never creates one for a probe that lacks it.
			IFlushableQueue queue = sqm.getFlushableQueue(qName,false);
			if(null != queue) c.add(queue);
		}
		return c;
	}

	public int getProbesCount()
	{
		// Counts probes that have requested at least one queue through getFlushableQueue.
		return subManagersForProbes.size();
	}

	public Collection<IFlushableQueue> getAllFlushableQueues()
	{
		Collection<IFlushableQueue> c = new LinkedList<IFlushableQueue>();
		for(SubQueueManager sqm : subManagersForProbes.values())
		{
			c.addAll(sqm.getAllFlushableQueues());
		}
		return c;
	}

	private IFlushableQueue createFlushableQueue(final IFlushableQueue.FlushableQueueName qName, final String probeId)
	{
		IFlushableQueue flushableQueue = null;

		// Each name maps to its concrete queue class, built with the shared properties and the
		// probe id.
		switch(qName) {
		case LogTrace:
			flushableQueue = new LogTraceQueue(properties, probeId);
			break;
		case MobileIntegration:
			flushableQueue = new MobileIntegrationQueue(properties, probeId);
			break;
		case ActiveIntegration:
			flushableQueue = new ActiveIntegrationQueue(properties, probeId);
			break;
		case CrossVM:
			flushableQueue = new CrossVMQueue(properties, probeId);
			break;
		case Metrics:
			flushableQueue = new MetricsQueue(properties, probeId);
			break;
		case SelectedCallProfile:
			flushableQueue = new SelectedCallProfileQueue(properties, probeId);
			break;
		}

		return flushableQueue;
	}

}
