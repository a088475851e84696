/*
 * Web server module that publishes one RegistrarForwardHandler under the "commander" component for
 * a probe's register, keepalive and unregister calls. The handler is built once from the injected
 * ProbeAggregatorServerCommunication. All three paths map to that same instance, which tells them
 * apart by URL. Unlike the permissions module, this one reports that authentication is required,
 * with SYSTEM_PRIV as the privilege.
 */
package com.melsaro.diagnostics.probeservice.registrar;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMapAsMap;
import com.melsaro.diagnostics.probeservice.ProbeAggregatorServerCommunication;

import java.util.Map;

import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * 
 * The job of this web server module is to handle the probe's registrar requests
 * (register, keepalive and unregister) on behalf of the <code>ProbeAggregatorServer</code>.
 *
 */
public class RegistrarForwardService extends AbstractWebServerModule {
	   
	/**
	 * Doubles as the component name and as the handler's path prefix, which becomes "/commander".
	 */
	private static final String COMPONENT = "commander";
	/**
	 * The handler recognises only this path as a register call, because it is the only one of the
	 * three that contains "/register".
	 */
	private static final String REGISTER_PATH = "/registrar/register";
	private static final String KEEPALIVE_PATH = "/registrar/keepalive";
	private static final String UNREGISTER_PATH = "/registrar/unregister";
	
	@PicoReference
	private final ProbeAggregatorServerCommunication serverComm;
	private final RegistrarForwardHandler regHandler;
	
	
	@PicoConstructor
	public RegistrarForwardService(ProbeAggregatorServerCommunication serverComm) {
	    this.serverComm = serverComm;
	    // One handler serves all three paths, so its registrationInfo field is shared by every
	    // request it handles.
	    this.regHandler = new RegistrarForwardHandler(this.serverComm, COMPONENT); 
	}
	
	@Override
	public String getComponentName() {
	    return COMPONENT;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, AbstractHandler> getHandlers() {
	    // Room for four entries; three are put.
	    Map<String, AbstractHandler> handlers = new TinyMapAsMap(4);
	    handlers.put(KEEPALIVE_PATH, regHandler);
	    // The put order does not affect routing, since every key maps to the same handler.
	    handlers.put(REGISTER_PATH, regHandler);
	    handlers.put(UNREGISTER_PATH, regHandler);
	    return handlers;
	}
	
	@Override
	protected boolean requiresAuthentication() {
	    // Unlike the permissions module, callers of these paths must be authenticated.
	    return true;
	}
	
	
	@Override
	protected int requiredPrivileges() {
	    // Callers must hold SessionData.SYSTEM_PRIV.
	    return SessionData.SYSTEM_PRIV;
	}
	
	
}
