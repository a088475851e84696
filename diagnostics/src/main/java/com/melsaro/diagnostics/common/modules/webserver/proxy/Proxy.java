package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.util.CanonicalHostName;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Proxies requests from the web server.  Registers a handler for proxied XDR messages
 * and a handler for proxied pings.
 */
public class Proxy extends AbstractWebServerModule{


    public static final String PROXY_CAT = "com.melsaro.opal.util.webserver.proxy";

    /**
     * The proxied XDR request will be in the posted content.
     * The first byte of the request will be the proxy message type. {See ProxyXDRHandler}.
     * Proxy message type:      1 byte
     * XDR channel type:        1 byte
     * XDR request size:        integer
     * XDR request:             bytes
     */
    public static final String PROXY_XDR_PATH = "/proxyXDR";


    /**
     * The proxied ping request will have no posted content.
     *
     * The first byte of the response will be the status code. {see ProxyPingHandler}.
     */
    public static final String PROXY_PING_PATH = "/proxyPing";

    private static final CanonicalHostName CANONICAL_HOSTNAME = new CanonicalHostName();

    private long xdrChannelTimeout = 60000;


    public void postInitialize(final IModule module) {
        final PropertiesUtil properties = module.getModuleProperties();

        xdrChannelTimeout = properties.getProperty("xdrproxy.channel.timeout", xdrChannelTimeout);
    	super.postInitialize(module);
    }
    
    private void secure(PropertiesUtil props, IModule module) {
    }

    public String getComponentName() {
        return "proxy";
    }

    public Map getHandlers() {
        final Map handlers = new HashMap();
        handlers.put(PROXY_XDR_PATH, new ProxyXDRHandler(xdrChannelTimeout));
        handlers.put(PROXY_PING_PATH, new ProxyPingHandler());
        return handlers;
    }

    /**
     * We only want clients (super mediators) to be able to call us
     * @param rd
     * @return true if the other component is a super mediator
     */
    public boolean isHostPortCompatible(final RegistrarData rd) {
    	return rd.getComponentType().equals("super_mediator");
    }

	protected int requiredPrivileges() {
		// no privileges are required
		return SessionData.NO_PRIV;
	}

	protected boolean requiresAuthentication() {
		// proxy requests are not authenticated
		return false;
	}


}
