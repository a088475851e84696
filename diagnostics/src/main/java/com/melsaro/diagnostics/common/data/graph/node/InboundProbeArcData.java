package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.captureevents.FragmentIdentifiers;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * NodeData for the inbound edge into an application probe for a fragment
 * 
 * The sourceName is null since there is only one destination name present
 * 
 * Legal target types are listed in IProbeData.TARGET_TYPES, or can be marked as "TopLevel".
 */
public class InboundProbeArcData extends ProbeArcData {
    
    private static final long serialVersionUID = 1855024275920951622L;

    public static final String TOP_LEVEL_SELF_TARGET = "-- top-level --";
    
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>(); 

    static {
        queryKeys.putAll(ProbeArcData.queryKeys);
        queryKeys.put("probeArcSourceDisplayName", new QueryField<InboundProbeArcData>("probeArcSourceDisplayName", 2){
            public String getValue(InboundProbeArcData nodeData, long pathKey) {
                return nodeData.getTargetName();
            }
        });

        // Unlike the fragment arc version, this has no null check, so an arc with no endpoint
        // throws here.
        queryKeys.put("destinationDisplayName", new QueryField<InboundProbeArcData>("destinationDisplayName", 2){
            public String getValue(InboundProbeArcData nodeData, long pathKey) {
                return nodeData.getEndpoint().getDisplayName();
            }
        });

        queryKeys.put("consumer", new QueryField<InboundProbeArcData>("consumer", 2){
            public String getValue(InboundProbeArcData nodeData, long pathKey) {
                // Only consumer target types expose a consumer name; all other types yield null.
                if ("Web Service Consumer".equals(nodeData.getTargetType()) || "Consumer".equals(nodeData.getTargetType()))
                    return nodeData.getTargetName();
                else
                    return null;
            }
        });

        /**
         * Return the probeName or the empty string if this is a compound probe arc which should connect to the deployment
         */
        queryKeys.put("startingProbe", new QueryField<InboundProbeArcData>("startingProbe", 2){
            // For top-level arcs the target name is parsed as a fragment identifier. The
            // self-target marker yields an empty string, and any non-top-level type yields null.
            public String getValue(InboundProbeArcData nodeData, long pathKey) {
                if ("TopLevel".equals(nodeData.getTargetType())) {
                    String target = nodeData.getTargetName();
                    if (TOP_LEVEL_SELF_TARGET.equals(target))
                        return "";
                    
                    FragmentIdentifiers.NoTimestamp fii = new FragmentIdentifiers.NoTimestamp(target);
                    return fii.probeID;
                }
                return null;
            }
        });
        // Same parsing as startingProbe, but yields the full fragment name in place of the probe
        // id.
        queryKeys.put("startingFragment", new QueryField<InboundProbeArcData>("startingFragment", 2){
            public String getValue(InboundProbeArcData nodeData, long pathKey) {
                if ("TopLevel".equals(nodeData.getTargetType())) {
                    String target = nodeData.getTargetName();
                    if (TOP_LEVEL_SELF_TARGET.equals(target))
                        return "";
                    
                    FragmentIdentifiers.NoTimestamp fii = new FragmentIdentifiers.NoTimestamp(target);
                    return fii.getFullFragmentName();
                }
                return null;
            }
        });

    }
    
    private static class Meta extends InboundProbeArcData {
        public Meta(String arcType) {
            super(ProbeData.META_ANY, "", "", arcType);
        }
        
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
            // The target type is added only when it is non-empty, so META_ANY matches arcs of
            // every target type.
            if (getTargetType().length() > 0)
                addQueryFieldToProperties(TARGET_TYPE_QK, p);
        }

        public String describe() {
            return "probearc (" + getTargetType() + ")";
        }        
    };
        
    public static final InboundProbeArcData META_ANY = new Meta("");
    public static final InboundProbeArcData META_WEB_SERVICE = new Meta("Web Service");
    
    public static final InboundProbeArcData META_CONSUMER = new Meta("Consumer");
    public static final InboundProbeArcData META_WEB_SERVICE_CONSUMER = new Meta("Web Service Consumer");
    public static final InboundProbeArcData META_COMPOUND = new Meta("TopLevel");

    public InboundProbeArcData(ProbeData destination, String targetName, String targetType) {
        // The source key defaults to the destination's local key, and loopback consumer names are
        // replaced first.
        this (destination, destination.getLocalKey(), applyLocalhostCorrection(destination, targetName, targetType), targetType);
    }
    
    public InboundProbeArcData(ProbeData destination, String destinationLocalKey, String targetName, String targetType) {
        // The identifier array holds the source name (always null here), the target name, the
        // target type, the local key and the direction.
        super(destination, identifier, new String[]{null, targetName, targetType, destinationLocalKey, "inbound"});        
    }
    
    public InboundProbeArcData(IQueryPathElement element) {
        super(element);        
    }

    public InboundProbeArcData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    @Override
    public final String getDefaultDisplayName() {
        if ("TopLevel".equals(getTargetType())) {            
            String target = this.getTargetName();            
            if (TOP_LEVEL_SELF_TARGET.equals(target))
                return "None (top-level request)";
                        
            FragmentIdentifiers.NoTimestamp fii = new FragmentIdentifiers.NoTimestamp(target);
            //todo: need localization instead of hard-code
            return fii.getFullFragmentName() + " on " + fii.probeID;
        } else
            return getName();
    }

    public INodeData discoveredEndpointKey() {
        ProbeData endpoint = (ProbeData)getEndpoint();
        // Goes through the three-argument constructor, so the localhost correction runs again and
        // the local key is reset to the endpoint's own.
        return new InboundProbeArcData(endpoint, getTargetName(), getTargetType());
    }
    
    public Map<String, QueryField> getQueryKeyMap() {
        return queryKeys;
    }

    private static String applyLocalhostCorrection(ProbeData probe, String name, String type) {
        // this is hacky and needs to be fixed - the goal is to make the GVAW for localhost monitoring
        // work by forcing the consumer name to be the actual IP address which is then mapped to localhost through an etc hosts entry
        if (("Consumer".equals(type) || "Web Service Consumer".equals(type)) && 
            ("127.0.0.1".equals(name) ||
             "0:0:0:0:0:0:0:1".equals(name))) { // I'm not sure this is a valid thing to check for, or where the correction can be made
            String address = probe.getHostAddress();
            if (null != address)
                return address;
        }
        return name;
    }

    public boolean shouldHaveLatencyNode() {
        return true;
    }
    
    /**
     * Arcs whose target type is used to match tiers are hidden from users.
     */
    public boolean isUserVisible() {
        // anything with a target we use to match tiers should not be marked visible
        return !usingTechTargetForMatching(getTargetType());
    }

}
