package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.net.registrar.health.IKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.MediatorKeepAliveInfo;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.XmlOutput;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import mercury.picocontainer.PicoContainer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Encapsulate the registrar data associated with a mediator.
 */
public abstract class MediatorData extends RemoteHttpComponent implements Comparable<RegistrarData>
{
	private final static int LESS_THAN = -1;
	private final static int EQUAL_TO = 0;
	private final static int GREATER_THAN = 1;
	private int hashCode;
	public	static final String MEDIATOR_TAG = "Mediator";

  /** Set when new probes are added to {@link #previouslyAssignedProbes}; cleared once persisted. */
  private volatile boolean needsPersist = false;

	/**
	 * Convenience constructor for locating MediatorData.
	 */
	public MediatorData(PicoContainer pico, String componentURL) {
		super(componentURL, pico);
	}

	/**
	 * Convenience constructor for locating MediatorData.  Note that the created
	 * object will not have a valid componentId or lanId.
	 */
	public MediatorData(PicoContainer pico, String host, int port) {
		this( pico, "fake_id", "fake_lanid", "fake_name",  host, port );
		// Recomputed from host and port so equal mediators hash alike, matching compareTo.
		hashCode = (getObjectHost() + ":" + getObjectPort()).hashCode();
	}

	/**
	 * Constructor for a mediator using the http scheme.
	 */
	public MediatorData(PicoContainer pico, String componentID, String lanID, String name, String host, int port) {
		this( pico, componentID, lanID, name, host, port, "http" );
	}

	/**
	 * Constructor for a mediator with an explicit URL scheme.
	 */
	public MediatorData(PicoContainer pico, String componentID, String lanID, String name, String host, int port, String protocol) {
		super(pico, componentID, lanID, name, host, port, protocol);
		// Host is required because hashCode and compareTo both dereference it.
		if (null == getObjectHost()) {
			throw new NullPointerException("host must not be null");
		}
		hashCode = (getObjectHost() + ":" + getObjectPort()).hashCode();
		// Only the explicit-scheme constructor creates this set; the URL constructor leaves it
		// null, so probe-usage calls on such objects would fail.
		probeUsage = new HashSet<String>();
	}

  public void xmlSerialize(final XmlOutput xmlOutput) {
    xmlOutput.addAttribute("host", getObjectHost());
    xmlOutput.addAttribute("port", Integer.toString(getObjectPort()));
    xmlOutput.emitStart(MEDIATOR_TAG, true, true);
  }	

	/**
	 * Cached at construction from host and port, so those must not change afterwards.
	 */
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Equality is host plus port only; component id, LAN id and name are ignored.
	 */
	public boolean equals(Object ob) {
		if (ob instanceof MediatorData) {
			return (0 == compareTo((MediatorData) ob));
		}
		return false;
	}

	/**
	 * Orders by host string, then by port; the port branches avoid subtraction overflow.
	 */
	public int compareTo(RegistrarData other) {
		if (other == this) {
			return EQUAL_TO;
		}

		int hostCompare = this.getObjectHost().compareTo(other.getObjectHost());
		if (hostCompare != 0) {
			return hostCompare;
		} else if (this.getObjectPort() < other.getObjectPort()) {
			return LESS_THAN;
		} else if (this.getObjectPort() > other.getObjectPort()) {
			return GREATER_THAN;
		}
		return EQUAL_TO;
	}

	private Set<String> probeUsage;

	public void addProbeUsage(String oid) {
		probeUsage.add(oid);
	}

	public void removeProbeUsage(String oid) {
		probeUsage.remove(oid);
	}

	public int getProbeUsageCount() {
		return probeUsage.size();
	}
	
	/**
	 * Returns the live set, so callers' changes affect this mediator.
	 */
	public Set<String> getProbeUsage() {
		return probeUsage;
	}
	
	/**
	 * Every probe under a probes or assigned element is loaded; assigned probes all get the parse
	 * time as their timestamp, so they expire one scrub timeout after loading.
	 */
	public void parseXMLEntry(org.w3c.dom.Element entry) {

		// Handle probe usage
		//===============
		NodeList probesList = entry.getElementsByTagName("probes");
		int probesCount = probesList.getLength();
		for (int iProbes = 0; iProbes < probesCount; iProbes ++) {
			Element probes = (Element) probesList.item(iProbes);
			NodeList probeList = probes.getElementsByTagName("probe");
			int probeCount = probeList.getLength();
			for (int iProbe = 0; iProbe < probeCount; iProbe++) {
				Element probe = (Element) probeList.item(iProbe);
				String probeOID = probe.getAttribute("oid");
				addProbeUsage(probeOID);
			}
		}

		// Handle previously assigned probes
		//==============
		long time = System.currentTimeMillis();
		NodeList assignedList = entry.getElementsByTagName("assigned");
		int assignedCount = assignedList.getLength();
		for (int iAssigned = 0; iAssigned < assignedCount; iAssigned ++) {
			Element probes = (Element) assignedList.item(iAssigned);
			NodeList probeList = probes.getElementsByTagName("probe");
			int probeCount = probeList.getLength();
			for (int iProbe = 0; iProbe < probeCount; iProbe++) {
				Element probe = (Element) probeList.item(iProbe);
				String probeOID = probe.getAttribute("oid");
				previouslyAssignedProbes.put(probeOID, time);
			}
		}
	}

	public void persistEntry(PrintWriter output) {

    // Cleared before writing, so a probe added during the write sets the flag again and is written
    // on the next persist.
    needsPersist = false;

    output.println("    <probes>");
		for (String probeOID:probeUsage) {
			// OIDs are written as-is into the attribute, with no escaping.
			output.println("      <probe oid=\"" + probeOID + "\" />");
		}
		output.println("    </probes>");

		output.println("    <assigned>");
		for (String probeOID:previouslyAssignedProbes.keySet()) {
			output.println("      <probe oid=\"" + probeOID + "\" />");
		}
		output.println("    </assigned>");

	}

	/**
	 * Carries over the old assignment map by reference, so both objects share it from here on;
	 * probe usage is carried only when custom registration flag bit 1 is set.
	 */
	public void preserveRegistrationData(RegistrarData oldData) {

		// Carries selected fields over from the old mediator data into this one.
		super.preserveRegistrationData(oldData);
		if (oldData instanceof MediatorData) {
			MediatorData oldMediatorData = (MediatorData) oldData;

			// Grab the custom registration data
			//==================================
			if (null != this.getCustomRegistrationInfo()) {
				int flags = this.getCustomRegistrationInfo().getFlags();
				// Flag bit 1 keeps the old probe usage.
				if ((flags & 1) == 1) {
					this.probeUsage = oldMediatorData.getProbeUsage();
				}
			}

			// Auto-assignments carry over from the old data
			//=============================================
			previouslyAssignedProbes = oldMediatorData.previouslyAssignedProbes;
			
		}

		return;
	}

  /**
   * Any probe reported in a keep-alive is recorded as assigned with the current time, refreshing
   * its age; only probes not seen before mark the data for persisting.
   */
  @Override public void setLatestKeepAliveInfo(IKeepAliveInfo keepAliveInfo)
  {
    super.setLatestKeepAliveInfo(keepAliveInfo);

    boolean newlyAdded = false;
    long time = System.currentTimeMillis();
    for (String probeOID:getKeepAliveProbes())
    {
      if (previouslyAssignedProbes.put(probeOID, time) == null)
        newlyAdded = true;
    }

    if (newlyAdded)
      needsPersist = true;
  }
  
  public boolean needsPersist()
  {
    return needsPersist;
  }
  
	/**
	 * @return The active probes reported on the last keep-alive
	 */
	private final List<String> getKeepAliveProbes()
	{
		// Probes represented in the last KAI (if received)
		IKeepAliveInfo kai = getLatestKeepAliveInfo();
		// Any other keep-alive type, or none at all, is treated as reporting no probes.
		if (kai instanceof MediatorKeepAliveInfo)
		{
			MediatorKeepAliveInfo mkai = (MediatorKeepAliveInfo) kai;
			List<String> probes = mkai.getProbes();
			return probes;
		}
		return Collections.emptyList();
	}

	//==============================================================
	//BEGIN:  Probe assignment tracking
	//==============================================================
		private long lastKeepAliveReconciliation = 0L;
		/**
		 * Probes assigned but not yet confirmed by a keep-alive, keyed by OID with the time added.
		 */
		private final ConcurrentMap<String,Long> pending 		 	= new ConcurrentHashMap<String,Long>();
		private ConcurrentMap<String,Long> previouslyAssignedProbes = new ConcurrentHashMap<String,Long>();

		private static long scrubPendingTimeout = 240000L;

		/** Sets how long a probe stays on the pending list, derived from the keep-alive expiration. */
		public static final void setScrubPendingTimeout(long keepAliveExpiration) {
			// Four thirds of the expiration, rounded up, plus half a second; for example 180000
			// gives (720002/3)+500 = 240500 ms.
			scrubPendingTimeout = (((keepAliveExpiration * 4) + 2) / 3) + 500L;
		}

		/** Remove probes from the pending list once they expire or become present in a keep-alive. */
		private void scrubPending() {

			// Remove old probes from the list of pending assigned probes.
			long retireTime = System.currentTimeMillis() - scrubPendingTimeout;
			for(Map.Entry<String, Long> entry : pending.entrySet()) {
				long creationTime = entry.getValue();
				if (creationTime < retireTime) {
					// Two-argument remove only drops the entry if its time is unchanged, so a
					// concurrent re-add survives.
					pending.remove(entry.getKey(), creationTime);
				}
			}

			// Remove probes from the list of pending assigned probes
			// if their name is present in the keep-alive probe list
			if (lastKeepAliveReconciliation < getLastKeepAlive()) {
				for(String kaiProbe : getKeepAliveProbes()) {
					pending.remove(kaiProbe);
				}
				lastKeepAliveReconciliation = getLastKeepAlive();
			}

			return;
		}

		/**	
		 * @return True if the probe is or has been assigned to this mediator
		 * 		within the previously assigned probes timeout, is in the last
		 * 		keep-alive, or is pending.
		 * @param probeOID
		 */
		public boolean containsPreviouslyAssignedProbe(String probeOID) {

			// Null or empty OIDs never count as assigned.
			if (StringHelper.isEmpty(probeOID)) {
				return false;
			}

			// If the probe has been previously assigned to the mediator, return true
			scrubPreviouslyAssignedProbes();
			if (previouslyAssignedProbes.containsKey(probeOID)) {
				return true;
			}

			// If the probe is present in the last keep-alive, return true
			if (getKeepAliveProbes().contains(probeOID)) {
				return true;
			}

			// If the probe belongs to the list of pending probes, return true
			scrubPending();
			if (pending.containsKey(probeOID)) {
				return true;
			}

			return false;
		}

		public void addPendingProbe(final String probeOID) {

			// If a valid OID is provided and it is not present in the last keep-alive
			if (!StringHelper.isEmpty(probeOID)) {
				scrubPending();
				// Probes already in the last keep-alive are not added, so probeCount does not
				// count them twice.
				if (!getKeepAliveProbes().contains(probeOID)) {

					// Add the probe to the list of pending probes
					long timestamp = System.currentTimeMillis();
					pending.put(probeOID, timestamp);
				}
			}

			return;
		}

		/**
		 * @return The number of probes reported on the last keep-alive
		 *  	 + The number of probes in the pending list
		 */
		public int probeCount() {
			// Scrubbing first keeps expired and already reported probes out of the count.
			scrubPending();
			return getKeepAliveProbes().size() + pending.size();
		}

		public Map<String, Long> getPreviouslyAssignedProbes() {
			// Returns a sorted copy, so callers see a snapshot and cannot change the live map.
			return new TreeMap<String, Long>(previouslyAssignedProbes);
		}

		/** Remove items once they are old enough. */
		private static long scrubPreviouslyAssignedProbesTimeout = (1000L * 60) * 60 * 24; // 24 hour cycle time

		/** Remove items once they are old enough. */
		public static final void setScrubPreviouslyAssignedProbesTimeout(long autoAssignmentExpiration) {
			scrubPreviouslyAssignedProbesTimeout = autoAssignmentExpiration;
		}

		private void scrubPreviouslyAssignedProbes() {
			long retireTime = System.currentTimeMillis() - scrubPreviouslyAssignedProbesTimeout;
			for(Map.Entry<String, Long> entry : previouslyAssignedProbes.entrySet()) {
				long time = entry.getValue();
				if (time < retireTime) {
					// Conditional remove keeps an entry that was refreshed with a new time
					// meanwhile.
					previouslyAssignedProbes.remove(entry.getKey(), time);
				}
			}
		}

  //============================================
  // END:  Probe assignment tracking
  //============================================

}
