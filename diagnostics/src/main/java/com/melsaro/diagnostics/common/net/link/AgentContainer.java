/*
 * Keeps local link agents in a map keyed by agent name. It refuses a second agent under a name
 * already taken, and it removes an entry only when that entry is the same agent that was
 * registered.
 */
package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.net.link.api.IAgentContainer;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class AgentContainer implements IAgentContainer {

	protected Map idsToAgents = new HashMap();

	public ILinkAgent getLocalAgentNamed(String agentName) {
	    ILinkAgent agent = (ILinkAgent) idsToAgents.get(agentName);
		return agent;
	}

	public void addAgent(ILinkAgent agent) {
	    // The name, not agent equality, decides whether this is a duplicate.
	    ILinkAgent a = (ILinkAgent) idsToAgents.get(agent.getName());
		if (a != null) {
			throw new IllegalArgumentException("Agent "+agent.getName() + " is already registered with this link.");
		}
		idsToAgents.put(agent.getName(),agent);
	}

	public void removeAgent(ILinkAgent agent) throws IOException {
        ILinkAgent a = (ILinkAgent) idsToAgents.get(agent.getName());
		// A different agent registered under the same name is left in place.
		if (a != null && a.equals(agent)) {
			idsToAgents.remove(agent.getName());
		}
	}

	public Iterator getLocalAgentsIterator() {
		return idsToAgents.values().iterator();
	}

	protected AgentContainer() {
	}

	/**
	 * Copies the given name-to-agent entries; null leaves the container empty.
	 */
	protected AgentContainer(Map servedAgents) {
		if (servedAgents != null) {
			idsToAgents.putAll(servedAgents);
		}
	}
}
