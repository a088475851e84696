/*
 * Builds and starts the probe aggregator's components, which the container injects. The
 * constructor creates a size-limited bucket queue, applies the fragment filter from the current
 * properties, and registers for property changes. start() then brings up the aggregator on that
 * queue, the event listener service, and the super mediator adapter. It also schedules a periodic
 * keep-alive to the mediator and launches a dispatcher thread that drains the queue. Each
 * keep-alive reports probeId, the local host name and every connected probe; probeId stays null
 * until setProbeId is called.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.MonitoredQueue;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeAggregatorKeepAliveInfo;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.ec.aggregation.Aggregator;
import com.melsaro.diagnostics.ec.api.IFragmentManager;
import com.melsaro.diagnostics.ec.communication.EventListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mercury.picocontainer.PicoContainer;

/**
 * This is the main ProbeAggregator class. It is responsible for launching all other components of ProbeAggregator.
 */
public class ProbeAggregator implements DynamicPropertiesUtil.Listener, Runnable {
	@PicoReference
	private final DynamicPropertiesUtil properties;
	@PicoReference
	private  final EventListener listener;
	@PicoReference
	private   final IFragmentManager fragmentManager;
	@PicoReference
	private  final Aggregator aggregator;
	@PicoReference
	private  final SuperMediatorAdapter smSynch;
	@PicoReference
	private  final ProbeAggregatorServerCommunication serverComm;
	
	/**
	 * ProbeId of this ProbeAggregator.
	 */
	String probeId = null;
	
	private MonitoredQueue bucketQueue;

	/**
	 * This value is kept if the local host name lookup in the constructor fails.
	 */
	String hostname = "<unknown>";

	
	@PicoConstructor
	public ProbeAggregator(PicoContainer container,
			PropertiesUtil properties, 
			EventListener listener, 
			Aggregator agg,
			IFragmentManager fragmentManager,
			SuperMediatorAdapter sm,
			ProbeAggregatorServerCommunication serverComm
	) {
		// The cast requires the container to supply a DynamicPropertiesUtil, which is needed for
		// addListener and for ownEntrySet in the filter scan.
		this.properties = (DynamicPropertiesUtil) properties;
		this.listener = listener;
		this.fragmentManager=fragmentManager;
		this.aggregator = agg;
		this.smSynch = sm;
		this.serverComm = serverComm;
		
		this.bucketQueue = new MonitoredQueue("distribution queue", "buckets", 0);
		// Integer.getInteger returns 50 when the bucket.queue.max.size system property is absent
		// or is not an integer.
		int maxBucketQueueSize = Integer.getInteger("bucket.queue.max.size", 50);
		this.bucketQueue.setMaxQueueSize(maxBucketQueueSize);
		// Applies the filter once now, so fragments are filtered before the first change
		// notification arrives.
		propertiesChanged(this.properties);
		this.properties.addListener(this, 30);
		try {
			// If the lookup throws, hostname keeps the "<unknown>" value.
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			
		}
		
		//Determine if SuperMediator is configured to use lowercase hostnames.  
		HostData.setShouldUseLowercaseHostnames( properties.getProperty("lowercase.hostnames", true));
	
	}

	/**
	 * Sets the ProbeId of this ProbeAggregator.
	 */
	public void setProbeId (String probeId) {
		this.probeId = probeId;
	}

	/**
	 * Starts ProbeAggregator
	 */
	public void start() {		
		// Logs the start message only when the logger.header system property is set.
		String id = System.getProperty("logger.header");
		if (id != null) {
			Loggers.PROBE_AGGREGATOR.info("Starting " + id);
		}
		// The aggregator is given the same bucket queue that the dispatcher thread started below
		// drains.
		aggregator.start(bucketQueue, smSynch);
		// start the comm
		try {			
			listener.startService();		
		} catch (IOException e) {
			// A failure to start the listener propagates as an unchecked exception, so the
			// mediator adapter, the keep-alive and the dispatcher are never started.
			throw new RuntimeException(e);
		}
		// start the supermediator
		smSynch.start();
		// keep the mediator told which probes this aggregator serves, as often as the registrar
		int keepAliveSeconds = (int) (properties.getTimeDurationProperty("registrar.keepalive.time", 45 * 1000) / 1000);
		InfrequentEventScheduler.getSharedInstance().addEvent(new MediatorKeepAliveTask(), Math.max(1, keepAliveSeconds));

		Thread dispatcher = new Thread(this);

		dispatcher.start();
	}

	/**
	 * Takes items off the bucket queue in an endless loop; the thread ends only when dequeue
	 * throws InterruptedException, whose stack trace is printed.
	 */
	public void run() {
		try {
			while(true) {
				bucketQueue.dequeue();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * 
	 * @return a Set of fragments we will not capture data for.
	 */
	private Set<String> getFragmentsToFilter (DynamicPropertiesUtil props) {
		// Collects the values, not the keys, of every own property whose key starts with
		// "trim.fragment"; for example, trim.fragment.a=Foo adds Foo, and duplicate values
		// collapse in the set.
		Set<String> ret = new HashSet<String>();
		for (Map.Entry<Object, Object> entry : props.ownEntrySet()){
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			if(key.startsWith ("trim.fragment")) {
				ret.add(value);
			}
		}
		return ret;
	}
	
	public void propertiesChanged (DynamicPropertiesUtil props) {
		// Each change replaces the whole filter set with a fresh scan of the properties.
		fragmentManager.setFragmentNamesToFilter(getFragmentsToFilter(props));		
	}
	
	
	public void propertiesScanned(DynamicPropertiesUtil props) {}
	
	
	/**
	 * A Keep Alive for this ProbeAggregator.  
	 * ProbeAggregators keep alives include a record of all probes they are aggregating for.
	 */
	private class MediatorKeepAliveTask implements Runnable {

		public void run() {					
			// Each run builds a new report stamped with the current time.
			ProbeAggregatorKeepAliveInfo pakai = new ProbeAggregatorKeepAliveInfo(probeId);
			pakai.setHost(hostname);
			pakai.setTimestamp(System.currentTimeMillis());
			
			// Adds one entry per currently connected probe, giving its OID, name and host name.
			for (ProbeInfo probeInfo : listener.connectedProbes()) {
				pakai.addProbeOidAndName (probeInfo.currentState().probeOID, probeInfo.getProbeName(), probeInfo.getProbeHostName());
			}
			try {
				RemoteServer mediator = serverComm.getMediator();
				// When no mediator is available, the run ends without sending anything or logging.
				if (mediator != null) {
				    mediator.postRegistrarInfo("/registrarCommunication/keepalive", pakai, 1);
				    InfrequentLogger.getInfrequentLogger(Loggers.PROBE_AGGREGATOR, "mediator ka success", "mediator ka failure", Long.MAX_VALUE).info("Successfully sent keepalive to mediator");
				}
			}
			catch (IOException ioe) {
				// The IOException is caught, so run returns normally and the scheduled task is not
				// interrupted by the failure.
				InfrequentLogger.getInfrequentLogger(Loggers.PROBE_AGGREGATOR, "mediator ka success", "mediator ka failure", Long.MAX_VALUE).warning("Unable to send keep alives to mediator: ", ioe);
			}
		}
		
	}
}
