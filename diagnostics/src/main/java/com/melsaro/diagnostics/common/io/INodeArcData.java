package com.melsaro.diagnostics.common.io;

import java.util.Properties;

/**
 * An arc is a node that also points at another node, its endpoint, and records which way the flow
 * runs toward it.
 */
public interface INodeArcData extends INodeData {
    /**
     * Value to use for the "direction" property parameter that clients typically use to determine whether the "endpoint"
     * is earlier or later in a transaction flow than the INodeData implementor instance.
     */
    public static final byte UNDEFINED_DIRECTION = -1;
    public static final byte OUTBOUND = 0;
    public static final byte INBOUND = 1;
    
    public static final String OUTBOUND_ID = "outbound";
    public static final String INBOUND_ID = "inbound";
    
    /**
     * The node at the other end of this arc.
     */
    public INodeData getEndpoint();

    public Properties getIdentifyingQueryPropertiesForEndpoint();
    
    /**
     * Clients can use this to determine whether "endpoint" is earlier/later than the current node in a transaction flow.
     * @return
     */
    public byte getDirection();
    
    /**
     * A "correlatable" arc is an arc for which its counterpart on the other side of the flow is expected to have
     * available data for transaction correlation.
     * @return
     */
    public boolean isCorrelatableTarget();
}
