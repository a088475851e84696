package com.melsaro.diagnostics.common.net.link.api;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;

/**
 * ILinks are used to communicate between links (and servers). The part of the
 * link code that needs an interface for information is specified here.
 */
public interface ILink extends IAgentContainer {
	/**
	 * Returns a Proxy object for a remote agent with the specified name.
	 *
	 * @param name The name of the remote agent to get a proxy object to.
	 * @return The proxied ILinkAgent with same name on the other side of the link.
	 * @throws AgentNotFoundException if an agent with the given name doesn't exist on the other side.
	 */
	public ILinkAgent getRemoteAgentNamed(String name) throws AgentNotFoundException;

	/**
	 * Returns true if an agent with this name exists at the other end of the link
	 */
	public boolean hasRemoteAgentNamed(String name);

	/**
	 * Returns the port of the remote end of this ILink.
	 */
	public int getRemotePort();

	/**
	 * Returns the InetAddress info for the remote end of this connection.
	 */
	public InetAddress getRemoteAddress();

	/**
	 * Returns the LinkedList which is used as the processing queue of this link.
	 */
	public LinkedList getProcessQueue();

	/**
	 * Closes the link.
	 */
	public void close();
	
	/**
	 * Returns true if this link is alive.
	 */
	public boolean isAlive();
	
	/**
	 * Returns true if link was closed on this end.
	 */
	public boolean isClosed();
	
	/**
	 * Sends a message and returns a response with the results.
	 * 
	 * @param message message to send.
	 */
	public IMessageResponse send(IMessage message) throws IOException;
}
