package com.melsaro.diagnostics.common.net.link.api;

import java.util.Iterator;

/**
 * All objects implementing this interface contain zero or more ILinkAgent's
 */
public interface IAgentContainer {
	/**
	 * Adds an ILinkAgent not already in this container to this container
	 *
	 * @param agent The link agent to add.
	 */
	public void addAgent(ILinkAgent agent);

	/**
	 * Returns an Iterator on the contained local agents
	 */
	public Iterator getLocalAgentsIterator();

	/**
	 * Returns the ILinkAgent with the given name or null if this object doesn't have a local agent
	 * with the given name
	 */
	public ILinkAgent getLocalAgentNamed(String name);
}
