package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.commander.RemoteFacade;
import com.melsaro.diagnostics.common.net.registrar.ICommanderUrlListener;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import mercury.picocontainer.PicoContainer;

/**
 * Implementation of the {@link IServerLocator} interface,
 * which serves up {@link RemoteServer} and {@link RemoteRegistrar}
 * instances that are preconfigured based on the existing {@link PropertiesUtil}
 * for the server and the contents of the {@link PicoContainer} instance
 * that provides them.
 *
 */
public class ServerLocator implements IServerLocator,  ICommanderUrlSetter, DynamicPropertiesUtil.Listener {
    
    
    ICommanderUrlSetter commanderUrlSetter = null;

    /** Infrequently changing proxy configuration info */
    private ProxyConfiguration proxyConfig;

    /**
     * Commander's URL for registrar and commands
     */
    private String commandingServerUrl = null;
    
    /**
     * Commanding server instance
     */
    private RemoteServer commandingServer = null;

    /**
     * Registrar instance.
     */
    protected final RemoteRegistrar registrar;

    /**
     * Facade instance for this server.
     */
    protected final RemoteFacade facade;

    /**
     * {@link PicoContainer} instance that provides access to components
     * within the same container.
     */
    protected final PicoContainer pico;

    
    protected final DynamicPropertiesUtil properties;

    public static final String DEFAULT_COMMANDER_URL = "http://localhost:8096";
    /**
     * Constructs an instance of the {@link ServerLocator} class
     * that caches {@link RemoteServer} and {@link RemoteRegistrar} instances
     * based on the given {@link PropertiesUtil} and {@link PicoContainer} instance.
     * @param properties {@link PropertiesUtil} instance that holds
     * the configuration values for the server
     * @param container {@link PicoContainer} instance that provides access to other
     * components in-container for the given server
     */
    public ServerLocator(PropertiesUtil properties, PicoContainer container) {
        pico = container;
        this.properties = (DynamicPropertiesUtil) properties;
        // The locator starts as its own URL setter, so propertiesChanged below builds the
        // commanding server from commander.url.
        commanderUrlSetter = this;
        
        // Must run before the registrar and facade are built: it sets proxyConfig and
        // commandingServerUrl, which both of them read.
        this.propertiesChanged(this.properties);
        registrar = getRemoteRegistrar(container, proxyConfig.getProxy(), properties);
            
        if(null == registrar) {
        	Loggers.COMMON.log(2, "Unable to determine registrar URL.");
        }
        else {
	        registerForCommanderUrlChanges(registrar);
        }
        
        facade = getRemoteFacade(container, proxyConfig.getProxy(), properties);
        if(null == facade) {
        	Loggers.COMMON.log(2, "Unable to determine facade URL.");
        }
        else {
        	registerForCommanderUrlChanges(facade);
        }
        // isCommander calls getServer, so it throws a NullPointerException if propertiesChanged
        // returned early and never created the server. Non-commanders recheck properties on each
        // 60-unit scan so a changed commander URL is picked up.
        if (!this.isCommander() && properties.getProperty("dynamic_mediator_reg", true)) {
            ((DynamicPropertiesUtil) properties).addListener(this, 60);
        }
    }

    public void propertiesChanged(DynamicPropertiesUtil properties) {
    	// The proxy settings are reread on every change, even when another setter owns the URL.
    	proxyConfig = new ProxyConfiguration(properties);
    	
    	// Once another setter is registered, commander.url changes no longer move the commanding
    	// server.
    	if (commanderUrlSetter == this) {
            URL commanderURL;
            try {
                commanderURL = new URL(properties.getProperty("commander.url", ServerLocator.DEFAULT_COMMANDER_URL));
            } catch (MalformedURLException mue) {
                Loggers.COMMON.severe("Value of commander.url property is not a valid URL. Defaulting to " + ServerLocator.DEFAULT_COMMANDER_URL);
                try {
                    commanderURL = new URL(ServerLocator.DEFAULT_COMMANDER_URL);
                } catch (MalformedURLException mue2) {
                    Loggers.COMMON.severe(ServerLocator.DEFAULT_COMMANDER_URL + " is not a valid URL. Cannot correctly initialize network delivery for WDE.");
                    // Returns without a server; getServer then returns null.
                    return;
                }
            }
            String urlProtocol;
            String urlProtocolProperty = properties.getProperty("dispatcher.server.delivery.url_protocol");
            if (urlProtocolProperty != null) { 
                urlProtocol = urlProtocolProperty;
            } else { 
                urlProtocol = commanderURL.getProtocol(); 
            }
            
            String hostProperty;
            String urlHostProperty = properties.getProperty("dispatcher.server.delivery.url_host");
            if (urlHostProperty != null) { 
                hostProperty = urlHostProperty; 
            } else { 
                hostProperty = commanderURL.getHost(); 
            }
            
            String portProperty;            
            String urlPortProperty = properties.getProperty("dispatcher.server.delivery.url_port");
            if (urlPortProperty != null) { 
                portProperty = urlPortProperty; 
            } else { 
                // getPort gives -1 when the URL has no explicit port, so the built URL ends in
                // ":-1".
                portProperty = String.valueOf(commanderURL.getPort()); 
            }
            
            this.updateRemoteServer(urlProtocol, hostProperty, portProperty);
    	}
    }
    
    public void propertiesScanned(DynamicPropertiesUtil properties) {}
   

    /**
     * Returns attached remote server instance.
     */
    public synchronized RemoteServer getServer() {
    	return commandingServer;
    }
    
	/**
     * Sets HTTP Proxy for this {@link RemoteServer} object
     */
    public synchronized void setProxy() {
    	if(commandingServer != null) {
            ProxyData proxy = proxyConfig.getProxy();
            if (null != proxy) { // if there is proxy info
            	commandingServer.setProxy(proxy);
            }
    	}
    }

    /**
     * This method updates the commander server based on Url.
     */
    public synchronized void updateRemoteServer(String proto, String host, int port) {
    	String url = proto + "://" + host + ":" + port;
    	this.updateRemoteServer(url);
    }
    public synchronized void updateRemoteServer(String proto, String host, String port) {
    	String url = proto + "://" + host + ":" + port;
    	this.updateRemoteServer(url);
    }
    
    /**
     * This method updates the commander server based on Url.
     */
    public synchronized void updateRemoteServer(String url) {
    	if(commandingServer != null) {
    		// The proxy is applied on every call, even when the URL is unchanged.
    		setProxy();
    		// Listeners hear only real changes; the same URL twice causes no second notice.
    		if(!url.equals(commandingServerUrl)) {
    			commandingServerUrl = url;
    			commandingServer.setHostAndPortFromURL(url);
    			notifyCommanderUrlListeners( url);
    		}
    	}
    	else { // create the RemoteServer objects for communicating with the Commander
    		// The first call creates the server and always notifies, even with no listeners yet
    		// registered.
    		RemoteServer server = new RemoteServer(pico, url);
    		commandingServerUrl = url;
    		commandingServer = server;
    		setProxy();
    		notifyCommanderUrlListeners( url);
    	}
    }

    /**
     * Returns the existing {@link RemoteRegistrar} object.
     */
    public RemoteRegistrar getRegistrar() {
        return registrar;
    }

    private RemoteRegistrar getRemoteRegistrar(PicoContainer container, ProxyData proxy, PropertiesUtil properties) {
    	// getCommanderUrl is null if no server was created, which gives "null/registrar/".
    	String registrarUrl = getCommanderUrl() + "/registrar/";
    	String lanId = properties.getProperty("lanid");
        if(proxy != null) {
        	Loggers.COMMON.log(3, "Registrar proxy set to " + proxy.getObjectHost() + ":" + proxy.getObjectPort() + " Local LAN ID="+ proxy.getLocalLanID());
        }
        // With a proxy, the proxy's LAN ID replaces the lanid property.
        return new RemoteRegistrar(container, proxy, registrarUrl, (proxy!=null)?proxy.getLocalLanID(): lanId);
    }

    private RemoteFacade getRemoteFacade(PicoContainer container, ProxyData proxy, PropertiesUtil properties) {
    	RemoteFacade facade = null;    	
    	String facadeUrl = getCommanderUrl();
    	// A null commander URL yields a null facade, which the constructor logs and does not
    	// register.
    	if(facadeUrl != null) {
    		facade = new RemoteFacade(container, proxy, facadeUrl);
    	}        
    	return facade;        	
    }
    
    /**
     * Gets remote facade of the commander
     */
    public RemoteFacade getCommandingFacade() {
    	return facade;
    }
    /**
     * Asks the registered commander url setter to reset the commanding server url.
     */
    public void resetServer() { 
    	// Goes to the last registered setter, which is this locator unless
    	// registerCommanderUrlSetter replaced it.
    	commanderUrlSetter.resetCommandingServerUrl();
    }
    
    /**
     *  A ServerLocator is a commander server Url setter.
     *  Nothing to reset here.
     */
    public void resetCommandingServerUrl() { }
    
    /**
     * Overriding {@link ServerLocator} can register to be a commander server url setter.
     * This is for cases where the commander.url is not a static value.
     */
    public void registerCommanderUrlSetter(ICommanderUrlSetter setter) {
    	commanderUrlSetter = setter;
    }
    
    /**
     * A HashSet, so registering the same listener twice still gives one notice, in no fixed order.
     * It is not synchronized, unlike updateRemoteServer which notifies it.
     */
    HashSet<ICommanderUrlListener> commanderUrlListeners = new HashSet<ICommanderUrlListener>();
    
    public void registerForCommanderUrlChanges(ICommanderUrlListener listener) {
    	commanderUrlListeners.add(listener);
    }

    
    public void notifyCommanderUrlListeners(String commanderUrl) {
    	Iterator <ICommanderUrlListener> iter= commanderUrlListeners.iterator();
    	while(iter.hasNext()) {
    		ICommanderUrlListener listener = iter.next();
    		listener.notifyCommanderUrlChanged(commanderUrl);
    	}
    }
    /**
     * Class that encapsulates the unchanging portions of the proxy configuration values.
     */
    protected static class ProxyConfiguration {
        /**
         * State for proxy configuration.
         */
        protected final String lanidProperty;
        public final boolean proxyEnabled;
        public final String proxyHostProperty;
        public final int proxyPortProperty;
        public final String proxyProtocolProperty;
        public final String proxyUserId;
        public final String proxyPassword;

        /**
         * Generates values from proxy configuration properties
         */
        public ProxyConfiguration(PropertiesUtil properties) {
            lanidProperty = properties.getProperty("lanid", "Default");
            // The protocol is always "http" here. This is the fixed value the proxy port default
            // below depends on.
            proxyProtocolProperty = "http";        // currently, only support the HTTP protocol for proxying
            proxyHostProperty = properties.getProperty("proxy.host", null);
            proxyEnabled = proxyHostProperty != null && !proxyHostProperty.trim().equals("");

            int proxyPort;
            try {
                // Only used to get the protocol's default port, 80 for http. The host may be null
                // when no proxy is set.
                URL url = new URL(proxyProtocolProperty, proxyHostProperty, "");
                proxyPort = url.getDefaultPort();
            }
            catch (MalformedURLException e) {
                throw new IllegalArgumentException("invalid proxy configuration: "+e);
            }
            String proxyPortPropString = properties.getProperty("proxy.port", null);
            // An explicit proxy.port replaces that default. A blank value keeps it.
            if (proxyPortPropString!=null && !proxyPortPropString.equals(""))
            	proxyPort = properties.getProperty("proxy.port", 80);
            this.proxyPortProperty = proxyPort; 
            this.proxyUserId = properties.getProperty("proxy.user", null);
            this.proxyPassword = properties.getProperty("proxy.password", null);
       }

        /**
         * Generates a new ProxyData object from the values in this object
         * Returns null if no proxy is used.
         */
        public ProxyData getProxy() {
            ProxyData proxy = null;        	
           // Returns null unless proxy.host has non-blank text.
           if(proxyEnabled) {
               proxy = new ProxyData(proxyHostProperty, proxyPortProperty, lanidProperty, proxyProtocolProperty, proxyUserId, proxyPassword);
           }
           return proxy;
        }
    }

   	
	public boolean isCommander() {
		// Throws a NullPointerException if no commanding server was ever created.
		return !getServer().isRemote();
	}

	public String getCommanderUrl() {
		return commandingServerUrl;
	}
}
