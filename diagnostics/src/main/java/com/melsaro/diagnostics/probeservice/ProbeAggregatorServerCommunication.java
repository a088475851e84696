/*
 * Extends probe server communication to act for the probes this aggregator proxies, and also
 * serves as the fragment rule depot and rule manager. Proxied probe states live in a map keyed by
 * probe id string and guarded by the map's own lock. Registration adds one state per id, and only
 * when enterprise mode is on; unregistration removes it. After postInitialize, a scheduled task
 * takes a snapshot of the states and runs the configuration update on each one against the server.
 * That update stores each probe's call profile rules in a tiny map, and findRule searches this map
 * across all probes.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.data.IFragmentRule;
import com.melsaro.diagnostics.common.data.capture.IFragmentRuleDepot;
import com.melsaro.diagnostics.common.data.capture.IFragmentRuleManager;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.query.CallProfileRule;
import com.melsaro.diagnostics.common.data.graph.query.ProbeConfigQueryResult;
import com.melsaro.diagnostics.common.data.rule.ProbeCallProfileRules;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.LocalHost;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.net.server.RemoteServer;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.tinymaps.EmptyTinyMap;
import com.melsaro.diagnostics.common.util.collections.tinymaps.TinyMap;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.DirectClientProbeImpl;
import com.melsaro.diagnostics.probe.enterprise.IServerCommunication;
import com.melsaro.diagnostics.probe.enterprise.ServerCommunication;
import com.melsaro.diagnostics.probe.onlinecache.ProbeCacheStructure;

import java.util.HashMap;
import java.util.Map;

// Server communication for the probe aggregator. Keeps track of the proxied
//  probes, periodically updates their configuration from the server and
//  holds the fragment call profile rules received for them.
//
public class ProbeAggregatorServerCommunication extends ServerCommunication implements IFragmentRuleDepot {
    /**
     * The key is ProbeId.getId(); every access synchronizes on this map.
     */
    private final Map<String, ProbeCommState> proxiedProbes = new HashMap<String, ProbeCommState>();
    /**
     * Starts empty; a probe's first rules replace it with a recreated map, and later updates for
     * that probe replace entries in place.
     */
    private TinyMap<ProbeData,ProbeCallProfileRules> callProfileRuleEvaluatorMap = (TinyMap) new EmptyTinyMap();
    
    @PicoConstructor
    public ProbeAggregatorServerCommunication(IJettyWebServer webServer,
                                              LocalHost localHost,
                                              DirectClientProbeImpl directClientProbe,
                                              IMainModule mainModule,
                                              ProbeCacheStructure cache) {
        // Two of the collaborators in the superclass constructor are passed as null.
        super(webServer, localHost, directClientProbe, mainModule,null, cache,null);
    }

    @Override
    public void postInitialize(IModule module) {
        super.postInitialize(module);
        PropertiesUtil properties = module.getModuleProperties();
        NodeDataFactory nodeFactory = module.getObjectByType(NodeDataFactory.class);

        // The periodic update of proxied probes is scheduled only when the module provides a
        // NodeDataFactory.
        if (null != nodeFactory) {
            ConfigurationUpdate configUpdate = new ConfigurationUpdate(properties, nodeFactory);
            ProxiedProbesScheduledUpdate scheduledUpdate = new ProxiedProbesScheduledUpdate(configUpdate);
            // The repeat period comes from the configuration update itself.
            scheduler.addEvent(scheduledUpdate, configUpdate.getUpdatePeriod());
        }
    }

    public void  registerProxiedProbe(final ProbeInfo probe) {
    	// Registration does nothing unless enterprise mode is enabled; unregisterProxiedProbe has
    	// no such check.
    	if (!mainModule.enterpriseEnabled()) {
    		return;
    	}


        // unregisterProxiedProbe builds its ProbeId from the same probe fields, so the key it
        // removes is derived the same way.
        ProbeId probeId = new ProbeId(probe.getProbeName(), probe.getProbeGroup(), probe.getSystemGroup(), probe.getProbeType() ,"Fix ServerCommunication.registerProxiedProbe to get real tenant id" , "Fix ServerCommunication.registerProxiedProbe to get real application name" , probe.getServiceName()); //TODO: Fix to get real tenant id and app name;
        ProbeCommState probeState = null;

        synchronized (proxiedProbes) {
            // The check and the insert happen under one lock, so registering a duplicate keeps the
            // existing state and its original probe data.
            probeState = proxiedProbes.get(probeId.getId());
            if (null == probeState) {
                // create a new handle
                probeState = new MyProbeCommStateImp(probeId, probe.createProbeGroupData(), probe.createProbeData());
                proxiedProbes.put(probeId.getId(), probeState);
            }
        }

    }


    public void unregisterProxiedProbe(final ProbeInfo probe) {
        ProbeCommStateImpl probeState = null;
        ProbeId probeId = new ProbeId(probe.getProbeName(), probe.getProbeGroup(), probe.getSystemGroup(), probe.getProbeType(), "Fix ServerCommunication.unregisterProxiedProbe to get real tenant id" ,"Fix ServerCommunication.unregisterProxiedProbe to get real application name", probe.getServiceName());
        synchronized (proxiedProbes) {
            // Removing a probe that was never registered returns null and leaves the map
            // unchanged.
            probeState = (ProbeCommStateImpl)proxiedProbes.remove(probeId.getId());
        }

    }

    private ProbeCommStateImpl[] getProxiedProbeCommStates() {
        ProbeCommStateImpl[] result = null;
        synchronized (proxiedProbes) {
            // Copies the values under the lock, so callers can iterate the array and talk to the
            // server without holding the lock.
            result = proxiedProbes.values().toArray(new ProbeCommStateImpl[0]);
        }
        return result;
    }

    public IFragmentRuleManager findRulesForProbe(GroupBy groupBy, ProbeGroupData probeGroup, ProbeData probe) {
       // Returns the same rule manager for every probe, so lookups search the rules of all proxied
       // probes.
       return this;
    }

    public final RemoteServer getMediator(){
        // Runs _ensureBasics so the inherited server connection is set up when possible, then
        // returns the inherited server field; the keep-alive caller checks the result for null.
        super._ensureBasics();
        return server;
    }

    @Override
    public IFragmentRule findRule(String fragmentId) {
        IFragmentRule ret = null;
        // Asks each probe's rule set in map order and returns the first non-null rule; it returns
        // null when no set matches or the map is empty.
        for (ProbeCallProfileRules probeCallProfileRules :  callProfileRuleEvaluatorMap.allValues()){
            ret = probeCallProfileRules.findRule(fragmentId);
            if (ret != null) {
                break;
            }
        }
        return ret;
    }

    /**
     * A comm state that also carries the probe group data; probeData is the inherited field.
     */
    private class MyProbeCommStateImp extends ProbeCommStateImpl{

        protected ProbeGroupData probeGroupData;

        protected MyProbeCommStateImp(ProbeId probeId, ProbeGroupData probeGroupData, ProbeData probeData) {
            super(probeId);
            this.probeData = probeData;
            this.probeGroupData = probeGroupData;
        }

        public ProbeData getProbeData() {
            return this.probeData;
        }

        public ProbeGroupData getProbeGroupData() {
            return this.probeGroupData;
        }
    }

    public String getProbeAggregatorName() {
        return getProbeName();
    }

    private class ProxiedProbesScheduledUpdate implements Runnable {
        private final PeriodicUpdate update;

        public ProxiedProbesScheduledUpdate(PeriodicUpdate update) {
            this.update = update;
        }

        public void run() {

            // Skips the whole run when the basic server setup cannot be ensured.
            if (!_ensureBasics()) {
                return;
            }

            ProbeCommStateImpl[] states = getProxiedProbeCommStates();

            // Each state in the snapshot is updated in turn against the same server.
            for (int r = 0; r < states.length; r++) {
                this.update.executeUpdate(server, states[r]);
            }
        }

        public String toString(){

            // A task that implements IFixedTaskName supplies its own name; otherwise the simple
            // class name is used, for example "a.b.Foo" gives "Proxied Probes Scheduled Update:
            // Foo".
            if(update instanceof IFixedTaskName){
                return ((IFixedTaskName)update).getScheduledTaskName();
            } else {
                String name = update.getClass().getName();
                return "Proxied Probes Scheduled Update: " + name.substring(name.lastIndexOf(".") + 1);
            }

        }
    }

    public String getTenantId(){
        return super.getProbeTenantId();
    }

    public String getAppName(){
        return super.getApplicationName();
    }


 /**
  * Configuration update for proxied probes that keeps each probe's received call profile rules in
  * the shared rule map and gives the scheduled task a fixed name.
  */
 public class ConfigurationUpdate extends ServerCommunication.ConfigurationUpdate implements IFixedTaskName {

     public ConfigurationUpdate(PropertiesUtil properties, NodeDataFactory nodeFactory) {
         super(properties, nodeFactory);
     }

     protected void handleCallProfileRuleUpdates(ProbeConfigQueryResult newConfig, ProbeData probe) {
         // Logs each received rule; a null rule map from the server skips the logging but still
         // produces a new rule set below.
         if (null != newConfig.fragmentCallProfileRules) {
             for(Map.Entry<String, CallProfileRule> entry : newConfig.fragmentCallProfileRules.entrySet()){
                 CallProfileRule rule = entry.getValue();
                 LoggerManager.info(ServerCommunication.class,"Received new rule: " + rule.toString());
             }
         }

         ProbeCallProfileRules oldProbeCallProfileRules =  callProfileRuleEvaluatorMap.get(probe);
         // The new rule set combines the current time, the rules just received and the previous
         // rules for the same probe, if any.
         ProbeCallProfileRules newProbeCallProfileRules =  new ProbeCallProfileRules(System.currentTimeMillis(), newConfig.fragmentCallProfileRules, oldProbeCallProfileRules);



         // On the first rules for a probe, the map is recreated with the probe added; the get
         // above returned null, which satisfies the method's not-already-present condition. On
         // later updates the probe's entry is replaced in place.
         if (oldProbeCallProfileRules == null) {
             callProfileRuleEvaluatorMap = callProfileRuleEvaluatorMap.recreateMapAdding__definitelyNotAlreadyInMap(probe, newProbeCallProfileRules);
         } else {
             callProfileRuleEvaluatorMap.replace(probe, newProbeCallProfileRules);
         }
     }

     public String getScheduledTaskName() {return "Scheduled Update: Proxied Probes Configuration Update";}
}


}
