package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.probe.ProbeId;

import java.util.ArrayList;

/**
 * Communication probe data needs
 * 
 */
public interface IServerCommunication {

	/**
	 * These strings name scheduled tasks; changing one changes the name under which its task is
	 * scheduled.
	 */
	public final String PROXIED_PROBES_CONFIG_UPDATE = "Scheduled Update: Proxied Probes Configuration Update";

	public final String CONFIG_UPDATE = "Scheduled Update: Configuration Update";

	/**
	 * Name of the scheduler that runs the server communication tasks.
	 */
	public final String SCHEDULER = "ServerCommunication";

	/**
	 * For scheduled updates that need a fixed task name.
	 */
	public interface IFixedTaskName {

		/**
		 * Fixed name for a scheduled task.
		 * 
		 */
		String getScheduledTaskName();
	}

	/**
	 * Information sent to the server regarding the current state of a probe.
	 */
	public interface ProbeCommState {

		ProbeId getProbeId();

		ProbeData getProbeData();

		ProbeGroupData getProbeGroupData();

		int getListenerIndex();

		/**
		 * Similar to the queryPath of a StackInfo
		 */
		ArrayList<IQueryPathElement> getQueryPath();

		/**
		 * disableProbe, enableProbe and probeDisabled together track whether this probe is
		 * currently disabled on the server side.
		 */
		void disableProbe();

		void enableProbe();

		void resetDisabledStartTime();

		/**
		 * @return Return true if this probe is disabled. Otherwise this can
		 *         change at any time.
		 */
		boolean probeDisabled();

		/**
		 * Process the probe update.
		 * 
		 * @param serverTime
		 *            The time as reported by the server.
		 */
		boolean processProbeUpdate(long serverTime);

	}
	
	/**
	 * An update sent periodically to the server
	 */
	public interface PeriodicUpdate {

		/**
		 * @return The period in seconds at which to update the server.
		 */
		int getUpdatePeriod();

		/**
		 * Executes update.
		 * 
		 * @param server
		 *            Remote server where this probe update should be sent
		 * @param pcs
		 *            Current state of the probe at which the update is to be
		 *            sent
		 * @return True if the update is carried out on the server side and
		 *         successful
		 */
		boolean executeUpdate(RemoteServer server, ProbeCommState pcs);

		/**
		 * Called when a probe is unregistered, so that the update can drop whatever state it keeps
		 * for that probe.
		 */
		void unregister(ProbeCommState pcs);
	}

	/**
	 * Tell all services that they need to wait.
	 * 
	 */
	void handleRegistrationNeeded(String msg);

	/**
	 * @return the remote server used in communication with the server
	 */
	RemoteServer getServer();

	/**
	 * time in milliseconds when URL was last set
	 */
	long getUrlSetTime();

	/**
	 * @return Time in milliseconds when we knew last time we were connected to
	 *         the server
	 */
	long getLastSuccessfulServerCommunication();

	/**
	 * Gives the address of the Registrar that this communication registers with.
	 */
	String getRegistrarURL();

	/**
	 * Return probe "description" string
	 */
	public String getProxyParameter();

	/**
	 * Register a probe with the server.
	 * 
	 * @param theProbe The probe to register
	 */
	public void registerProbe(ProbeId theProbe);

	/**
	 * Unregister a probe.  Remove the probe states that correspond to this probe.
	 * 
	 * @param probeId id corresponding to the probe
	 */
	public void unregisterProbe(String probeId);

	/**
	 * @return true if connected to DHTTP server (in enterprise mode), or not registering to a Registrar (in standalone mode)
	 */
	public boolean isConnected();

	/**
	 * Gives the object id of the server that the probe is communicating with.
	 */
	public String getServerOID();
	
	/**
	 * Add a periodic update
	 * 
	 * @param periodicUpdate the periodic update to be added
	 */
	public void addPeriodicUpdate(PeriodicUpdate periodicUpdate);

	/**
	 * Remove a periodic update
	 * 
	 * @param periodicUpdate the periodic update to be removed
	 */
	public void removePeriodicUpdate(PeriodicUpdate periodicUpdate);

	/**
	 * Execute a periodic update immediately
	 * 
	 * @param periodicUpdate the periodic update to be executed
	 */
	void executePeriodicUpdate(PeriodicUpdate periodicUpdate);
	
    /**
     * Count of probe ids cloned from the main probe, which should match the length of
     * getClonedProbeIds.
     */
    public int getClonedProbesCount();

    public ProbeId[] getClonedProbeIds();

    /**
     * Switches communication with the DHTTP server on or off.
     */
    public void setApplyDhttpCommunication(boolean b);
}
