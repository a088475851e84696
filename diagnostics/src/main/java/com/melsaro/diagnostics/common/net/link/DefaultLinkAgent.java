package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;
import com.melsaro.diagnostics.common.net.link.api.ILinkServer;

/**
 * <b>Note to implementors:</b>
 * <p>
 * There are three types of method calls that can occur for a LinkAgent.  They are
 * as follows:
 * <dl>
 * <dt><b>Local method call</b></dt>
 * <dd>A non-static method call to a non-remoteable method in your LinkAgent.  This
 * type of call is a standard Java method call that will no handled any differently
 * than any other method call you might make to a standard Java Object.</dd>
 * <dt><b>Remoted method call</b></dt>
 * <dd>A non-static method call to a REMOTE method in your LinkAgent.  This type of
 * call IS NOT a standard Java method call.  Instead, the ILink API makes this method
 * call occur on a remote LinkAgent of the same type.  Important caveat here... this type
 * of call ONLY works for methods the remote LinkAgent has implemented. You will 
 * see an error occur on the local link (the one making the call) if the remote 
 * LinkAgent doesn't handle the remoted method.</dd>
 * <dt><b>Static method call</b></dt>
 * <dd>All static method calls should be berformed as normal Java calls.  These
 * calls are not remoted in any way, so, don't assume this call will occur on the remote
 * link.</dd>
 * </dl>
 * <p>
 * In all of the above cases, it is important that you get your calls correct.  ILink does
 * a lot of dynamic method invocation behind the scenes and you must get the calls correct or
 * your remoted calls WILL fail.  The following tips should help you avoid problems:
 * <p>
 * <b>Non-remoted methods on the LinkAgent:</b>
 * <p>
 * If you don't want the method to be remotable then DO NOT prepend it
 * with an underscore.  Methods without prepended underscores will <b>never</b> get called
 * on a remote link.
 * <pre>
 * &lt;b>Good:&lt;/b>&lt;br>
 * public void disconnect() { ... }
 * &lt;p>
 * &lt;b>Bad:&lt;/b>&lt;br>
 * public void _disconnect() { ... }
 * </pre>
 * <b>Remoteable methods:</b>
 * <p>
 * All remoteable methods on a LinkAgent MUST be public non-static methods,
 * and prepend their method names with an underscore.  The following restrictions
 * apply to ALL remoted method calls, the method MUST:
 * <ol>
 * <li>Begin with a leading underscore</li>
 * <li>Take a byte[] argument as the first argument</li>
 * <li>Return a byte[]</li>
 * <li>Accept the ILink interface (not an implementation of it, just the ILink
 * interface class) as the second argument</li>
 * </ol>
 * <pre>
 * &lt;b>Good:&lt;/b>&lt;br>
 * public byte[] _getServedAgents(byte[] data, ILink a) { ... }
 * &lt;p>
 * &lt;b>Bad:&lt;/b>&lt;br>
 * public String _getServedAgents(byte[] data, ILink a) { ... } // doesn't return byte[]
 * &lt;p>
 * &lt;b>Bad:&lt;/b>&lt;br>
 * public byte[] _getServedAgents(InputStream in, ILink a) { ... } // doesn't take a byte[]
 * &lt;p>
 * &lt;b>Bad:&lt;/b>&lt;br>
 * public byte[] _getServedAgents(byte[] in, Link link) { ... } // <b>takes implementation class</b>
 * &lt;p>
 * &lt;b>Bad:&lt;/b>&lt;br>
 * public static byte[] _getServedAgents(byte[] in, ILink a) { ... } // remoted methods must not be static
 * </pre>
 * ILink invokes your LinkAgent's methods by using the following algorithm:
 * <ol>
 * <li>Look up a public method named with a leading underscore on the LinkAgent with the exact parameter
 * signature byte[] and ILink</li>
 * <li>If there is not a method as specified in step one then do not perform the remote method invocation.</li>
 * <li>Call that method and use the returned byte[] as the response</li>
 * </ol>
 * Polymorphic method invocations are not supported; the parameter types must match exactly.
 * <p>
 * <b>Static method calls:</b>
 * <p>
 * Static methods must NEVER start with an underscore.  If you prepend
 * a static method with an underscore then ILink's dynamic method invocation will call that 
 * static method remotely.
 * <pre>
 * &lt;b>Good:&lt;/b>&lt;br>
 * public static Object getMessage() { ... }
 * &lt;p>
 * &lt;b>Bad:&lt;/b>&lt;br>
 * public static Object _getMessage() { ... }
 * </pre>
 * 
 */
public abstract class DefaultLinkAgent implements ILinkAgent {

	/**
	 * A shared empty result for remoted methods that have nothing to return. Its elements cannot
	 * change because it has no elements.
	 */
	protected static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	protected ILink link = null;

	protected ILinkServer linkServer = null;

	public abstract java.lang.String getName();

	public void setLink(ILink aLink) {
		this.link = aLink;
	}

	public void setLinkServer(ILinkServer aLinkServer) {
		this.linkServer = aLinkServer;
	}

	public ILinkServer getLinkServer() {
		return this.linkServer;
	}

	public ILink getLink() {
		return link;
	}

	/**
	 * Returns the runtime subclass name, not DefaultLinkAgent.
	 */
	public String getRemoteClassName() {
		return getClass().getName();
	}

	/**
	 * A link set directly is returned without checking for agentName. Otherwise the first link
	 * from the server that reports a remote agent with that name wins. Returns null if neither a
	 * link nor a link server is set, or if no server link has the agent.
	 */
	public ILink getLinkWithAgent(String agentName) {
		if (link != null) {
			return this.link;
		} else if (linkServer != null) {
			ILink[] links = linkServer.getLinks();
			for (int i=0;i<links.length;i++) {
				if (links[i].hasRemoteAgentNamed(agentName)) {
					return links[i];
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Lets code outside this package build remote-call messages, since the AgentMessage
	 * constructors are package-private. The message's type is set to 2 for a remote agent call.
	 */
	public static AgentMessage createAgentMessage(byte[] messageData, String anAgentName, String aMethod) {
		return new AgentMessage(messageData, anAgentName, aMethod);
	}

	/**
	 * Creates a message whose agent and method names stay null until read() fills them from a
	 * stream.
	 */
	public static AgentMessage createAgentMessage(byte aMessageType, byte aMessageState, int messageId) {
		return new AgentMessage(aMessageType, aMessageState, messageId);
	}

	/**
	 * Leaves both link and linkServer null until a setter assigns one. Until then getLinkWithAgent
	 * returns null.
	 */
	public DefaultLinkAgent() {

	}

	public DefaultLinkAgent(ILink aLink) {
		this.link = aLink;
	}
}
