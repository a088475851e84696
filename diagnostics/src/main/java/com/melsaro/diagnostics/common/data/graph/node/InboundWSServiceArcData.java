/*
 * Models an inbound arc whose endpoint is a service node. Every constructor forwards to
 * ServiceArcData with 1 as the last argument. getDirectionString is fixed to "inbound". The META
 * template identifies itself by direction only, while isMetaCapable reports false for ordinary
 * instances. discoveredEndpointKey rebuilds the arc from its endpoint, target name and target
 * type.
 */
package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * NodeData for the edge from an application probe or agent to a web service providing provider
 */
public class InboundWSServiceArcData extends ServiceArcData {
    
    private static final long serialVersionUID = -5576638476164413708L;
    
    /**
     * Built with empty strings, so the direction is the only identifying property added.
     */
    public static final InboundWSServiceArcData META = new  InboundWSServiceArcData(ServiceData.META,"","","")
    {
        @Override
        protected void getIdentifyingQueryProperties(Properties p) {
            addQueryFieldToProperties(DIRECTION_QK, p);
        }

        public String describe() {
            return "servicearc (" + getDirectionString() + ")";
        }        
    };
        

    public InboundWSServiceArcData(ServiceData destination, String targetName, String targetType) {
        super(destination, targetName, targetType, (byte) 1);
    }

    public InboundWSServiceArcData(ServiceData destination, String sourceLocalKey, String targetName, String targetType) {
        super(destination, sourceLocalKey, targetName, targetType, (byte) 1);
    }

    public InboundWSServiceArcData(IQueryPathElement element) {
        super(element);
    }

    public InboundWSServiceArcData(IWritable.DataIn input) throws IOException {
        super(input);
    }
    
    public INodeData discoveredEndpointKey() {
        // The cast fails with ClassCastException if the endpoint is not a ServiceData.
        ServiceData endpoint = (ServiceData)this.getEndpoint();
        // The three-argument constructor is used here, so any source local key given at
        // construction is not copied.
        return new InboundWSServiceArcData(endpoint, getTargetName(), getTargetType());        
    }

    public Map<String, QueryField> getQueryKeyMap() {
        // queryKeys is not declared in this class, so the map comes from higher in the hierarchy
        // and is shared with it.
        return queryKeys;
    }

    @Override
    public String getDirectionString() {
        return "inbound";
    }

    @Override
    public boolean isMetaCapable() {
        return false;
    }

}
