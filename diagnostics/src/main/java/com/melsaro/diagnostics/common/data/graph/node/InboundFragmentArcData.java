/*
 * Models an inbound arc whose endpoint is a fragment node. Every constructor passes 1 as the last
 * argument to the parent. Its query key map reuses all of the parent's keys and adds one that
 * reads the endpoint's display name. The META instance is a template that identifies itself by
 * direction alone. discoveredEndpointKey rebuilds an arc from the endpoint, using the endpoint's
 * own local key as the source key.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * NodeData for the edge from an application probe or agent to another application probe or agent
 * for a fragment
 */
public class InboundFragmentArcData extends GenericFragmentArcData {
    
    private static final long serialVersionUID = -8134407567877427484L;

    
    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>(); 
    
    static {
        // The parent's keys are copied first, so any key put afterwards with the same name
        // replaces the parent's entry.
        queryKeys.putAll(GenericFragmentArcData.queryKeys);
        queryKeys.put("destinationDisplayName", new QueryField<AbstractNodeArcData>("destinationDisplayName", 2){
            public String getValue(AbstractNodeArcData nodeData, long pathKey) {
                INodeData destData = nodeData.getEndpoint();
                // An arc with no endpoint yields null rather than failing.
                return null == destData ? null : destData.getDisplayName();
            }
        });

    }
    
    /**
     * Built with empty strings, so only the direction goes into its identifying query properties.
     */
    public static InboundFragmentArcData META =new  InboundFragmentArcData(FragmentData.META,"", "", "") {
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
            addQueryFieldToProperties(DIRECTION_QK, p);
        }

        public String describe() {
            return "fragmentarc (" + getDirectionString() + ")";
        }

        @Override
        protected boolean allowInspectionOfNII() {
            return true;
        }        
    };
        
    
    /**
     * The source local key is taken from the destination.
     */
    public InboundFragmentArcData(FragmentData destination, String fragmentIdentifier, String targetType) {
        // a generic arc can assume that the fragment being mapped is locally hosted
        // so the source local key will be the same as the destination for a generic arc
        super(destination, destination.getLocalKey(), fragmentIdentifier, targetType, (byte) 1);        
    }
    
    public InboundFragmentArcData(FragmentData destination, String sourceLocalKey, String fragmentIdentifier, String targetType) {
        super(destination, sourceLocalKey, fragmentIdentifier, targetType, (byte) 1);        
    }
    
    public InboundFragmentArcData(IQueryPathElement element) {
        super(element);
    }

    public InboundFragmentArcData(IWritable.DataIn input) throws IOException {
        super(input);
    }

    @Override
    public Map<String, QueryField> getQueryKeyMap() {
        // Returns the static map, which is shared by every instance of this class.
        return queryKeys;
    }

    public INodeData discoveredEndpointKey() {
        // The cast assumes the endpoint is a FragmentData; any other endpoint type throws
        // ClassCastException.
        FragmentData endpoint = (FragmentData)getEndpoint();
        // Uses the endpoint's local key as the source, so a different sourceLocalKey given at
        // construction is not carried over.
        return new InboundFragmentArcData(endpoint,endpoint.getLocalKey(), getTargetName(), getTargetType());
    }

    public long getNodeDataType() {
        return INBOUND_FRAGMENT_ARC_TYPE;
    }

    @Override
    public boolean canAddToCompositeApp() {
        return true;
    }

    /**
     * The parent probe is ignored; the result is always the target name.
     */
    public String getSRTarget(ProbeData parentProbeData) {
        return getTargetName();
    }

    
}
