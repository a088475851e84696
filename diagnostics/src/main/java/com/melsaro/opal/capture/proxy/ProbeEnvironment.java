package com.melsaro.opal.capture.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 This class is designed to wrap the basic Probe's environment that the Probe code
 has access to.
*/
public abstract class ProbeEnvironment
{
	/**
	 * The private constructor together with abstract means no instance can exist; everything here
	 * is static.
	 */
	private ProbeEnvironment() {}

	/**
	 * These values are volatile so a value written by one thread is seen by others without
	 * locking; no compound update is atomic.
	 */
	volatile public static boolean probeInitialized = false;
	volatile public static String probeId = null;
	volatile public static String probeGroupName = null;
	volatile public static String tenantId;
	volatile public static String applicationName;
	volatile public static String serviceName;
	volatile public static List<String> commandArgs;
	volatile public static String probeHostName = null;
	volatile public static String rumHeaderPrefix = null;
	volatile public static String rumGuidPrefix = null;
	volatile public static int guidPrefixLength = 0;
	
	final public static int INSTR_NONE = 0;
	final public static int INSTR_PARTIAL = 1;
	final public static int INSTR_FULL = 2;
	
	// Instrumentation level applied to classloaders: INSTR_NONE, INSTR_PARTIAL or INSTR_FULL.
	public static int classLoaderPatchLevel = INSTR_FULL;
	
	public static boolean forceUseOfJVMInstrumentationHooks = false;
	
	public static boolean usingJVMcallbacks() {
		return forceUseOfJVMInstrumentationHooks;
	}
	
	public static HashMap TVCodeSnippetHash = new HashMap();
	
	/**
	* Method used to retrieve both thread and probe specific context values
	* 
	* @param key Retrieve this parameter from the context
	*/
	public static Object transferCodeSnippetValue(String key) {
		// The thread context wins: the probe context is consulted only when the thread lookup
		// yields null, so a key stored as null per thread still falls through.
		Object myVal = getDiagThreadContextValue(key);
		if (myVal == null) {
			myVal = getDiagProbeContextValue(key);
		}
		return myVal;
	}
	
	/**
	* Method used to retrieve the Thread Context
	* 
	* @param key Retrieve this parameter from the context
	*/
	public static Object getDiagThreadContextValue(String key) 
	{
		return ThreadContextProxy.getThreadContextValue(key);
	}
	
	/**
	* Method used to retrieve the Probe Context.
	* 
	* @param key Retrieve this parameter from the context
	*/
	public static Object getDiagProbeContextValue(String key) 
	{
		return ThreadContextProxy.getProbeContextValue(key);
	}
	
	/**
		Interface for the class that will be used to register and retrieve shared data
		amongst applications that need to interact locally.
	*/
	public interface IAgentGateway {
	   Object getAgentObject(Object param);
	   boolean setAgentObject(Object param, Object val);
	   boolean addAgentObject(boolean allowDups, Object param, Object val);
	   
	   Object getAgentObject(Thread handle, Object param);
	   boolean setAgentObject(Thread handle, Object param, Object val);
   }
   
	/**
		An implementation of an IAgentGateway
	*/
	public static class GenericAgentGatewayImpl extends Hashtable implements IAgentGateway {
	    public String toString() {
	    	StringBuffer buf = new StringBuffer();
	    	Set entrySet = this.entrySet();
	    	for (Iterator it = entrySet.iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
				String name = (String)entry.getKey();
				Object val = entry.getValue();
	    		// A null value in this table is impossible, since Hashtable rejects null values on
	    		// put, so val.getClass() is always callable here; keys must be Strings or the cast
	    		// fails.
	    		buf.append("<br>" + name + "(" + val.getClass().getName() + ")="+val);
	    	}
	    	return buf.toString();
	    }
	    
		public Object getAgentObject(Object param){return get(param);}
		public boolean addAgentObject(boolean allowDups, Object param, Object val) {
			// The entry for param must be an ArrayList or absent; a value stored earlier by
			// setAgentObject under the same key makes this cast throw ClassCastException.
			ArrayList list = (ArrayList)get(param);
			if (list == null) {
				list = new ArrayList();
				put(param, list);
			}
			// With allowDups false, equality uses equals(), so adding "a" twice keeps one entry;
			// the call returns true either way.
			if (allowDups || !list.contains(val)) {
				list.add(val);
			}
			return true;
		}
		public boolean setAgentObject(Object param, Object val){put(param, val);return true;}
		
		/**
		 * Thread-bound lookups are not kept by this implementation; the call always returns null.
		 */
		public Object getAgentObject(Thread handle, Object param) {
			return null;
		}
		
		public boolean setAgentObject(Thread handle, Object param, Object val){
			return UNSUPPORTED;
		}
	}
	
	public static String GATEWAY_PARAMETER_MAIN_CLASS = "MainClass";
	public static String GATEWAY_PARAMETER_APP_SERVER_VERSION = "AppServerVersion";
	public static String GATEWAY_PARAMETER_APP_SERVER_HOME = "AppServerHome";
	public static String GATEWAY_PARAMETER_APP_SERVER_TYPE = "AppServerType";
	public static String GATEWAY_PARAMETER_APP_SERVER_NAME = "AppServerName";
	public static String GATEWAY_PARAMETER_APP_NAME = "AppName";
	public static String GATEWAY_PARAMETER_APP_SERVER_DOMAIN = "AppServerDomain";

	// Gateway namespace names
	public static String SHARED_BOOT_GATEWAY_AGENT = "Boot";
	public static String PROBE_GATEWAY_AGENT = "Probe";
	public static String TV_APP_GATEWAY_AGENT = "TVApp";
	public static String TV_PROBE_GATEWAY_AGENT = "TVProbe";
	public static String TV_BOOT_GATEWAY_AGENT = "TVBoot";
	public static String DIAG_APP_GATEWAY_AGENT = "DiagApp";
	public static String DIAG_PROBE_GATEWAY_AGENT = "DiagProbe";
	public static String DIAG_BOOT_GATEWAY_AGENT = "DiagBoot";

	public static boolean SUPPORTED = true;
	public static boolean UNSUPPORTED = false;
   
	// These are the actual gateway agent objects, pointing to the namespace implementations   
	public static IAgentGateway[] gatewayAgents = new IAgentGateway[0];
	
	// This holds the namespace entries
	public static Hashtable gatewayAgentObjectHash = new Hashtable();
	
	// Register the default "Boot" and "DiagBoot" gateway agents
	static {
		registerGatewayAgent(SHARED_BOOT_GATEWAY_AGENT, new GenericAgentGatewayImpl());
		registerGatewayAgent(DIAG_BOOT_GATEWAY_AGENT, new GenericAgentGatewayImpl());
	}
	
	public static String dumpRegisteredGatewayInfo() {
		StringBuffer buf = new StringBuffer();
		for (Iterator it = gatewayAgentObjectHash.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			GatewayAgentObject gateway= (GatewayAgentObject)entry.getValue();
			buf.append("<br><br>Dumping Gateway Namespace " + name);
			buf.append("<br>"+gateway.agentGateway.toString());
		}
		return buf.toString();
	}
   
	public static class GatewayAgentObject {
	    String agentName;
	    IAgentGateway agentGateway;
	    public GatewayAgentObject(String inAgentName, IAgentGateway inAgentGateway) {
	        agentName = inAgentName;
	        agentGateway = inAgentGateway;
	    }
	}
	
   /**
		Registers a gateway agent under the given namespace name.  Returns false
		if a gateway is already registered under that name.
	*/
   public static synchronized boolean registerGatewayAgent(String agentName, IAgentGateway newAgent) {
   	// The first registration under a name wins; a duplicate name leaves both the array and the
   	// table unchanged.
   	if (gatewayAgentObjectHash.get(agentName) != null) {
   		return false;
   	}
   	// A new array is built and then swapped in, so readers iterating gatewayAgents without the
   	// lock see either the old or the new complete array, never a partly filled one.
   	IAgentGateway tempGatewayAgents[] = new IAgentGateway[gatewayAgents.length + 1];
   	for (int i=0; i<gatewayAgents.length; i++) {
   		tempGatewayAgents[i] = gatewayAgents[i];
   	}
   	tempGatewayAgents[gatewayAgents.length] = newAgent;
   	gatewayAgents = tempGatewayAgents;
   	gatewayAgentObjectHash.put(agentName, new GatewayAgentObject(agentName, newAgent));
   	return true;
   }
   
   /**
		Retrieve a specific agent's object from the named namespace.
		@param agentName A named space; returns null if it isn't registered
	   @param param The parameter of interest to retrieve a value for.
	*/
	public static Object getAgentObject(String agentName, Object param) {
		GatewayAgentObject agentObjectWrapper = (GatewayAgentObject)gatewayAgentObjectHash.get(agentName);
		return (agentObjectWrapper != null) ?  agentObjectWrapper.agentGateway.getAgentObject(param) : null;
	}
   
   /**
		Retrieve an agent's object, looking across all namespaces and returning
		the first non-null value.
	*/
	public static Object getAgentObject(Object param) {
		Object agentObject = null;
	   for (int i=0; i<gatewayAgents.length; i++) {
	   	// Namespaces are searched in registration order, so "Boot" answers before "DiagBoot" and
	   	// any later-registered gateway.
	   	if (gatewayAgents[i] != null && (agentObject = gatewayAgents[i].getAgentObject(param)) != null) {
	   		return agentObject;
	   	}
	   }
	   return null;
	}
	
   /**
		Retrieve a specific agent's thread-bound object from the named namespace.
	*/
	public static Object getAgentObject(Thread handle, String agentName, Object param) {
		GatewayAgentObject agentObjectWrapper = (GatewayAgentObject)gatewayAgentObjectHash.get(agentName);
		return (agentObjectWrapper != null) ?  agentObjectWrapper.agentGateway.getAgentObject(handle, param) : null;
	}
   
   /**
		Retrieve an agent's thread-bound object.  Look across all namespaces for object in question
	*/
	public static Object getAgentObject(Object param, Thread handle) {
		Object agentObject = null;
	   for (int i=0; i<gatewayAgents.length; i++) {
	   	// Unlike the lookup above, this loop has no null check; every slot is filled by
	   	// registerGatewayAgent.
	   	if ((agentObject = gatewayAgents[i].getAgentObject(handle, param)) != null) {
	   		return agentObject;
	   	}
	   }
	   return null;
	}
	
   /**
		Add an object under a given agentName namespace.  Returns false
		if the namespace isn't registered.
	*/
   public static boolean addAgentObject(boolean allowDups, String agentName, Object param, Object val) {
		GatewayAgentObject agentObjectWrapper = (GatewayAgentObject)gatewayAgentObjectHash.get(agentName);
      return (agentObjectWrapper != null) ?  agentObjectWrapper.agentGateway.addAgentObject(allowDups, param, val) : false;
   }
	
   /**
		Set an object into a different namespace.  Returns false
		if the namespace isn't registered.
	*/
   public static boolean setAgentObject(String agentName, Object param, Object val) {
		GatewayAgentObject agentObjectWrapper = (GatewayAgentObject)gatewayAgentObjectHash.get(agentName);
      return (agentObjectWrapper != null) ?  agentObjectWrapper.agentGateway.setAgentObject(param, val) : false;
   }
	
   /**
		Set a thread-bound object into a different namespace.  Returns false
		if the namespace isn't registered.
	*/
   public static boolean setAgentObject(Thread handle, String agentName, Object param, Object val) {
		GatewayAgentObject agentObjectWrapper = (GatewayAgentObject)gatewayAgentObjectHash.get(agentName);
      return (agentObjectWrapper != null) ?  agentObjectWrapper.agentGateway.setAgentObject(handle, param, val) : false;
   }
}
