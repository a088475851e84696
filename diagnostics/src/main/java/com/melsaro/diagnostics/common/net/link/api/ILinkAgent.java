package com.melsaro.diagnostics.common.net.link.api;

/**
 * Components which wish to handle messages from a remote link should implement
 * this interface. This allows the Link classes to handle messages in a
 * generic way.
 */
public interface ILinkAgent {
    /**
     * These names are compared against getName() and passed to getRemoteAgentNamed(), so both ends
     * of a link must use the same spelling.
     */
    static public final String CAPTURE_AGENT_NAME = "WkldCaptureAgent";
    static public final String WKLD_UPDATE_AGENT_NAME = "WkldUpdateAgent";
    static public final String JVM_PROBE_AGENT_NAME = "JVMProbeAgent";
    static public final String DISPATCHER_AGENT_NAME = "DispatcherAgent";
    static public final String CAPTUREMODULE_AGENT_NAME = "CaptureModuleAgent";


    /**
     * Sets the link server this agent belongs to.
     */
    public void setLinkServer(ILinkServer server);

    /**
     * Sets the link this agent belongs to.
     */
    public void setLink(ILink link);

    /**
     * Returns the name of this ILinkAgent.
     */
    public String getName();

    /**
     * Returns the class name of the remote agent for this ILinkAgent, or null
     * if this agent doesn't have a remote representation.
     */
    public String getRemoteClassName();
}
