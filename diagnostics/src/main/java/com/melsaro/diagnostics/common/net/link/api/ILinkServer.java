package com.melsaro.diagnostics.common.net.link.api;

/**
 * ILinkServers handle accepting connections from other links. The part
 * of the link code that needs an interface for information
 * is specified here.
 *
 * @see com.melsaro.diagnostics.common.net.link.api.ILinkAgent
 */
public interface ILinkServer extends IAgentContainer {
	/**
	 * Returns the local port of this ILinkServer.
	 */
	public int getLocalPort();
	
	/**
	 * Called when a link is closed.
	 */
	public void linkClosed(ILink link);
	
	/**
	 * Closes the link server.
	 */
	public void close();
	
	/**
	 * Returns all of the links attached to this server. 
	 */
	public ILink[] getLinks();
}
